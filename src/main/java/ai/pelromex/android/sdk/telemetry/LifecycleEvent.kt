/*
 * Serializable record of one lifecycle event: five required identifying fields, plus optional
 * model, timing, size and free-form JSON details.
 */
package ai.pelromex.android.sdk.telemetry

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each nullable property defaults to null, so input missing those keys still decodes.
 */
@Serializable
internal data class LifecycleEvent(
    val eventId: String,
    val type: String,
    val ts: String,
    val seq: Long,
    val severity: String,
    val code: String? = null,
    val message: String? = null,
    val modelId: String? = null,
    val modelVersion: String? = null,
    val taskType: String? = null,
    val durationMs: Long? = null,
    val bytes: Long? = null,
    val data: JsonObject? = null,
)
