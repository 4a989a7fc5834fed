package ai.pelromex.android.sdk.adapter.onnx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.math.roundToLong

/** Lenient accessors that yield null (or empty text) instead of throwing on mismatched JSON types. */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * A missing or non-string "text" field becomes an empty string.
 */
private fun JsonObject.text(): String = str("text").orEmpty()

private fun JsonObject.stringList(key: String): List<String>? {
    val arr = this[key] as? JsonArray ?: return null
    // Non-primitive and JSON-null elements are dropped, so the list can be shorter than the array.
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/**
 * Rounds to six decimals; 0.12345678 becomes 0.123457.
 */
private fun round6(x: Double): Double = (x * 1_000_000.0).roundToLong() / 1_000_000.0

/** Numerically-stable softmax producing normalized probabilities. */
internal fun softmax(logits: FloatArray): FloatArray {
    // Empty input is returned as the same array.
    if (logits.isEmpty()) return logits
    // Subtracting the max keeps every exponent at or below zero, so exp cannot overflow.
    val max = logits.max()
    val exps = FloatArray(logits.size) { kotlin.math.exp((logits[it] - max).toDouble()).toFloat() }
    // Falls back to 1 when the sum is zero so the division stays finite.
    val sum = exps.sum().takeIf { it > 0f } ?: 1f
    return FloatArray(logits.size) { exps[it] / sum }
}
