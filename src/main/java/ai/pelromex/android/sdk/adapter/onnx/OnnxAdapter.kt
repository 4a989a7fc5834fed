/*
 * Wraps one ONNX Runtime session and its tokenizer as an inference adapter for a single task kind
 * fixed at load time. run moves work to the default dispatcher, picks a pipeline by kind,
 * tokenizes the JSON text fields and passes the encoding through forward. forward maps encoding
 * arrays onto the session's named inputs and copies every output into a float Tensor. The per-kind
 * helpers turn the first output, or the first two for question answering, into JSON by softmax,
 * pooling or argmax. The session and tokenizer are shared by all calls and released together by
 * close.
 */
package ai.pelromex.android.sdk.adapter.onnx

import ai.djl.huggingface.tokenizers.Encoding
import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.pelromex.android.sdk.SafeLog
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.SampleResult
import ai.pelromex.android.sdk.api.model.ModelConfig
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Runs ONNX models via ONNX Runtime with a Hugging Face tokenizer (DJL). Covers text classification,
 * embeddings, token classification, zero-shot classification and span question answering.
 */
internal class OnnxAdapter(
    override val config: ModelConfig,
    private val kind: String,
    private val env: OrtEnvironment,
    private val session: OrtSession,
    private val tokenizer: HuggingFaceTokenizer,
    private val labels: List<String>?,
) : InferenceAdapter {

    /**
     * Read once here, so every call feeds inputs and reads outputs in the session's declared
     * order.
     */
    private val inputNames = session.inputNames.toList()
    private val outputNames = session.outputNames.toList()

    /**
     * Any kind not matched by a named branch, including sequence_classification and fill_mask,
     * falls through to classification over the first output.
     */
    override suspend fun run(input: JsonObject): JsonObject = withContext(Dispatchers.Default) {
        when (kind) {
            OnnxKinds.QUESTION_ANSWERING -> runQuestionAnswering(input)
            OnnxKinds.ZERO_SHOT_CLASSIFICATION -> runZeroShot(input)
            OnnxKinds.TEXT_EMBEDDING -> embeddingJson(forward(tokenizer.encode(input.text())).first())
            OnnxKinds.TOKEN_CLASSIFICATION -> tokenClassificationJson(forward(tokenizer.encode(input.text())).first())
            else -> classificationJson(forward(tokenizer.encode(input.text())).first())
        }
    }

    override suspend fun runSample(sample: JsonObject): SampleResult {
        val started = System.currentTimeMillis()
        return runCatching { run(sample) }
            .map {
                // A sample succeeds only if the result has at least one key; zero-shot with no
                // candidates returns {} and is reported as failed.
                val ok = it.isNotEmpty()
                SampleResult(ok, System.currentTimeMillis() - started, !ok, if (ok) null else "empty sample result")
            }
            .getOrElse {
                SafeLog.e("OnnxAdapter", "Sample failed", it, SafeLog.id("model", config.modelId), SafeLog.code("kind", kind))
                // Exceptions from run are caught, not rethrown; the elapsed time and the exception
                // message, which may be null, are still reported.
                SampleResult(false, System.currentTimeMillis() - started, true, it.message)
            }
    }

    override fun close() {
        session.close()
        tokenizer.close()
    }

    private data class Tensor(val shape: LongArray, val data: FloatArray) {
        /**
         * Returns the trailing slice whose length is the last dimension: shape [1, 3] with 3
         * values gives the whole array, and [1, 5, 3] with 15 values gives the last row.
         */
        fun lastDimWindow(): FloatArray {
            val length = shape.last().toInt()
            return if (data.size <= length) data else data.copyOfRange(data.size - length, data.size)
        }
    }

    /** Builds inputs from the encoding, runs the session, and reads each output as a float tensor. */
    private fun forward(encoding: Encoding): List<Tensor> {
        // LinkedHashMap keeps insertion order; every tensor created is closed in finally, even if
        // a later creation or the run fails.
        val tensors = LinkedHashMap<String, OnnxTensor>()
        try {
            for (name in inputNames) {
                // Inputs with names not listed here are skipped, not filled.
                val data = when (name) {
                    "input_ids", "input.1", "inputs" -> encoding.ids
                    "attention_mask" -> encoding.attentionMask
                    "token_type_ids" -> encoding.typeIds
                    else -> null
                } ?: continue
                // Wrapping in a one-element array gives shape [1, sequenceLength], a batch of one.
                tensors[name] = OnnxTensor.createTensor(env, arrayOf(data))
            }
            // If no input name matched, the token ids go to the first declared input.
            if (tensors.isEmpty() && inputNames.isNotEmpty()) {
                tensors[inputNames.first()] = OnnxTensor.createTensor(env, arrayOf(encoding.ids))
            }
            // Outputs are copied into Kotlin arrays before use closes the result, so the returned
            // Tensors stay valid.
            session.run(tensors).use { result ->
                return outputNames.map { name ->
                    val t = result.get(name).orElseThrow { IllegalStateException("Missing output $name") } as OnnxTensor
                    // A non-float output aborts the whole call.
                    val buffer = t.floatBuffer ?: throw IllegalStateException("Output '$name' is not a float tensor")
                    Tensor(t.info.shape, FloatArray(buffer.remaining()).also(buffer::get))
                }
            }
        } finally {
            tensors.values.forEach(OnnxTensor::close)
        }
    }

    /** Standard sequence classification: softmax(last logits) → label/score/scores. */
    private fun classificationJson(out: Tensor): JsonObject {
        // Only the last window is scored: logits [2.0, 0.0] give probabilities of about [0.881,
        // 0.119] and label index 0.
        val probs = softmax(out.lastDimWindow())
        // An empty window leaves best at -1, so label and score are omitted and scores is empty.
        val best = probs.indices.maxByOrNull { probs[it] } ?: -1
        return buildJsonObject {
            if (best >= 0) put("label", labelAt(best))
            if (best >= 0) put("score", probs[best].toDouble())
            putJsonObject("scores") {
                for (i in probs.indices) put(labelAt(i), probs[i].toDouble())
            }
        }
    }

    /** Mean-pooled, L2-normalized sentence embedding. */
    private fun embeddingJson(out: Tensor): JsonObject {
        // Data is treated as rows of length hidden and averaged with equal weight; the attention
        // mask plays no part in the mean.
        val hidden = out.shape.last().toInt()
        val pooled = FloatArray(hidden)
        // Integer division counts whole rows only.
        val tokens = if (out.data.size >= hidden) out.data.size / hidden else 1
        for (t in 0 until tokens) for (h in 0 until hidden) pooled[h] += out.data[t * hidden + h]
        for (h in pooled.indices) pooled[h] /= tokens.toFloat()
        // A zero vector keeps norm 1, which avoids dividing by zero; pooled [3, 4] has norm 5 and
        // becomes [0.6, 0.8].
        val norm = sqrt(pooled.fold(0.0) { acc, v -> acc + v * v }).toFloat().takeIf { it > 0f } ?: 1f
        return buildJsonObject { putJsonArray("embedding") { pooled.forEach { add((it / norm).toDouble()) } } }
    }

    /** Per-token classification: softmax and argmax for each token. */
    private fun tokenClassificationJson(out: Tensor): JsonObject {
        val numLabels = out.shape.last().toInt()
        // A zero last dimension yields no tokens instead of dividing by zero.
        val tokens = if (numLabels > 0) out.data.size / numLabels else 0
        return buildJsonObject {
            putJsonArray("tokens") {
                for (t in 0 until tokens) {
                    val row = softmax(out.data.copyOfRange(t * numLabels, t * numLabels + numLabels))
                    val best = row.indices.maxByOrNull { row[it] } ?: continue
                    // index is the token position in the model output, not a character offset.
                    add(buildJsonObject { put("index", t); put("label", labelAt(best)); put("score", row[best].toDouble()) })
                }
            }
        }
    }

    /** NLI entailment per candidate label, scores normalized across candidates. */
    private fun runZeroShot(input: JsonObject): JsonObject {
        val text = input.text()
        // Keys are tried in this order, and the first array present wins even if it is empty.
        val candidates = input.stringList("candidates") ?: input.stringList("categories") ?: input.stringList("category") ?: emptyList()
        if (candidates.isEmpty()) return buildJsonObject {}
        val template = input.str("hypothesisTemplate") ?: "This text is about {}."
        // Uses the position of an "entailment" label when labels has one, otherwise index 2.
        val entailIdx = labels?.indexOfFirst { it.equals("entailment", ignoreCase = true) }?.takeIf { it >= 0 } ?: 2
        // Runs one forward pass per candidate, pairing the text with the filled template.
        val entail = FloatArray(candidates.size) { i ->
            val enc = tokenizer.encode(text, template.replace("{}", candidates[i]))
            val logits = forward(enc).first().lastDimWindow()
            // When the model gives too few logits for entailIdx, the last logit is used.
            if (entailIdx in logits.indices) logits[entailIdx] else logits.last()
        }
        // Softmax runs across candidates: entail logits [2, 0] give 0.880797 and 0.119203 after
        // rounding.
        val scores = softmax(entail)
        return buildJsonObject {
            // Keys go in by descending score; a duplicate candidate name leaves one key holding
            // the later value.
            candidates.indices.sortedByDescending { scores[it] }.forEach { put(candidates[it], round6(scores[it].toDouble())) }
        }
    }

    /** Span QA: argmax of start/end logits over the tokenized question + context. */
    private fun runQuestionAnswering(input: JsonObject): JsonObject {
        val question = input.str("question").orEmpty()
        // A missing context falls back to the text field, and a missing question becomes empty.
        val context = input.str("context") ?: input.text()
        val enc = tokenizer.encode(question, context)
        val outs = forward(enc)
        // The first output is read as start logits and the second as end logits; a missing output
        // gives an empty array and index 0.
        val start = outs.getOrNull(0)?.data ?: FloatArray(0)
        val end = outs.getOrNull(1)?.data ?: FloatArray(0)
        return buildJsonObject {
            // Indices are token positions over the whole encoded pair, and each one is chosen on
            // its own.
            put("answerStart", start.indices.maxByOrNull { start[it] } ?: 0)
            put("answerEnd", end.indices.maxByOrNull { end[it] } ?: 0)
        }
    }

    /**
     * Falls back to the index as a string, such as "3", when labels is null or too short.
     */
    private fun labelAt(index: Int): String = labels?.getOrNull(index) ?: index.toString()
}

/** Lenient accessors that yield null (or empty text) instead of throwing on mismatched JSON types. */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * Missing, null or non-primitive text becomes the empty string, which is still tokenized.
 */
private fun JsonObject.text(): String = str("text").orEmpty()

private fun JsonObject.stringList(key: String): List<String>? {
    val arr = this[key] as? JsonArray ?: return null
    // Null and non-primitive elements are dropped, so the list may be shorter than the array.
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/**
 * Rounds to six decimal places, so 0.1192029 becomes 0.119203.
 */
private fun round6(x: Double): Double = (x * 1_000_000.0).roundToLong() / 1_000_000.0

/** Numerically-stable softmax producing normalized probabilities. */
internal fun softmax(logits: FloatArray): FloatArray {
    // Returns the same empty array instance.
    if (logits.isEmpty()) return logits
    // Subtracting the max keeps every exponent at zero or below, which prevents overflow.
    val max = logits.max()
    val exps = FloatArray(logits.size) { kotlin.math.exp((logits[it] - max).toDouble()).toFloat() }
    // For finite inputs the max term is exp(0) = 1, so the sum is at least 1.
    val sum = exps.sum().takeIf { it > 0f } ?: 1f
    return FloatArray(logits.size) { exps[it] / sum }
}
