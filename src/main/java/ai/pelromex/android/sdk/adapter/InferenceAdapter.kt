package ai.pelromex.android.sdk.adapter

import ai.pelromex.android.sdk.api.model.ModelConfig
import kotlinx.serialization.json.JsonObject

/**
 * Callers own the adapter and must close it to release model resources.
 */
interface InferenceAdapter : AutoCloseable {
    val config: ModelConfig
    suspend fun run(input: JsonObject): JsonObject?
    suspend fun runSample(sample: JsonObject): SampleResult?
}

// A sample run proves readiness only when it succeeded and reported no error.
fun SampleResult.provesReadiness(): Boolean = ok && !error
