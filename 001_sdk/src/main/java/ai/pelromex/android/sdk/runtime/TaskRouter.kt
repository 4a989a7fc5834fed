/*
 * Turns a batch of inference requests into one TaskResult per request, in the same order. Each
 * request takes its model's adapter from the shared mutable map, or lazy-loads it from configs and
 * caches it there. Adapter failures and missing adapters become error results, reported when a
 * reporter is set, so one bad request does not fail the batch.
 */
package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.adapter.AdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.ws.model.TaskMessage
import ai.pelromex.android.sdk.ws.model.TaskResult
import ai.pelromex.android.sdk.ws.model.TaskResultMetadata
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Routes inference requests: reuse the registered [InferenceAdapter] or lazy-load
 * it, then either run it or produce an error result.
 *
 * When a reporter is set, failures are reported as `adapter_error` (a thrown
 * [InferenceAdapter.run]) or `not_ready` (no adapter available).
 */
class TaskRouter(
    private val adapters: MutableMap<String, InferenceAdapter>,
    private val configs: Map<String, ModelConfig>,
    private val loader: AdapterLoader,
    private val reporter: EventReporter? = null,
) {
    /**
     * Runs requests one after another, and an empty batch yields an empty list. Latency counts
     * from start, so it includes any lazy load. A null from lazyLoad caches nothing, so the next
     * request for that model tries loading again.
     */
    suspend fun handle(batch: TaskMessage): List<TaskResult> = batch.requests.map { request ->
        val start = System.currentTimeMillis()
        // Lazy-load on the first request for a model, then reuse the cached adapter.
        val adapter = adapters[request.modelId]
            ?: loader.lazyLoad(request.modelId, configs)?.also { adapters[request.modelId] = it }
        if (adapter != null) {
            try {
                TaskResult(
                    requestId = request.requestId,
                    modelId = request.modelId,
                    modelVersion = request.modelVersion,
                    output = adapter.run(request.input),
                    isError = false,
                    errorCode = "",
                    metadata = TaskResultMetadata(latencyMs = System.currentTimeMillis() - start),
                )
            } catch (e: Throwable) {
                // taskType is null when configs has no entry for the model.
                reporter?.report(EventType.TASK_FAILED, "adapter_error", message = e.message,
                    modelId = request.modelId, taskType = configs[request.modelId]?.taskType,
                    latencyMs = System.currentTimeMillis() - start)
                // errorCode holds the exception message, or "error" when it has none.
                errorResult(request.requestId, request.modelId, request.modelVersion, e.message ?: "error", start)
            }
        } else {
            // No adapter even after lazy loading, so the request is rejected with errorCode
            // "model_not_ready".
            reporter?.report(EventType.TASK_REJECTED, "not_ready", modelId = request.modelId)
            errorResult(request.requestId, request.modelId, request.modelVersion, "model_not_ready", start)
        }
    }

    /**
     * Builds a failure result with empty output, isError true and the message as errorCode, with
     * latency measured when it is built.
     */
    private fun errorResult(
        requestId: String,
        modelId: String,
        modelVersion: String,
        message: String,
        start: Long,
    ) = TaskResult(
        requestId = requestId,
        modelId = modelId,
        modelVersion = modelVersion,
        output = EMPTY,
        isError = true,
        errorCode = message,
        metadata = TaskResultMetadata(latencyMs = System.currentTimeMillis() - start),
    )

    companion object {
        // One empty object is reused as the output of every error result.
        private val EMPTY: JsonObject = buildJsonObject { }
    }
}
