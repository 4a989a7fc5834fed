package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.CustomParams
import ai.pelromex.android.sdk.adapter.AdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.ws.model.TaskMessage
import ai.pelromex.android.sdk.ws.model.TaskRequest
import ai.pelromex.android.sdk.ws.model.TaskResult
import ai.pelromex.android.sdk.ws.model.TaskResultMetadata
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Routes a WS task batch: for each TaskRequest, look up the model's adapter
 * (ready -> run; no adapter -> lazy-load then run; nothing loaded ->
 * model_not_ready) producing a LIST of TaskResults (an adapter failure is
 * attached to the single request as an error result). Tasks are rejected
 * while gated. An exception thrown by the loader is not caught here and
 * propagates to the caller.
 */
internal class TaskRouter(
    private val adapters: MutableMap<String, InferenceAdapter>,
    private val configs: Map<String, ModelConfig>,
    private val loader: AdapterLoader,
    private val reporter: EventReporter? = null,
    private val customParams: () -> Map<String, String> = { emptyMap() },
) {
    // Non-null means every request in a batch is answered with an error result carrying this
    // reason instead of running.
    @Volatile private var gatedReason: String? = null

    /** Invoked when adapter.run throws an OutOfMemoryError. */
    @Volatile var onOutOfMemory: (() -> Unit)? = null

    fun gate(reason: String) { gatedReason = reason }
    fun ungate() { gatedReason = null }

    suspend fun handle(batch: TaskMessage): List<TaskResult> = batch.requests.map { req ->
        val start = System.currentTimeMillis()
        // The gate is read once per request, so gating mid-batch rejects only the requests not yet
        // started.
        gatedReason?.let { reason ->
            reporter?.report(EventType.TASK_REJECTED, code = "degraded", modelId = req.modelId)
            return@map errorResult(req, reason, start)
        }
        // A lazily loaded adapter is cached, so later requests for the same model skip the loader;
        // a null load is not cached and is retried next time.
        var adapter = adapters[req.modelId]
        if (adapter == null) {
            adapter = loader.lazyLoad(req.modelId, configs)
            if (adapter != null) adapters[req.modelId] = adapter
        }
        if (adapter == null) {
            reporter?.report(EventType.TASK_REJECTED, code = "not_ready", modelId = req.modelId)
            return@map errorResult(req, "model_not_ready", start)
        }
        val out = try {
            adapter.run(req.input)
        } catch (e: Throwable) {
            reporter?.report(
                EventType.TASK_FAILED,
                code = when (e) { is OutOfMemoryError -> "oom"; else -> "adapter_error" },
                message = e.message, modelId = req.modelId,
                taskType = configs[req.modelId]?.taskType,
                durationMs = System.currentTimeMillis() - start,
            )
            // The callback fires after the failure is reported, and the request still gets its own
            // error result.
            if (e is OutOfMemoryError) onOutOfMemory?.invoke()
            // A throwable with no message yields the generic text "error".
            return@map errorResult(req, e.message ?: "error", start)
        }
        TaskResult(
            req.requestId, req.modelId, req.modelVersion, out ?: EMPTY, error = false,
            errorMessage = "",
            metadata = TaskResultMetadata(System.currentTimeMillis() - start, CustomParams.wire(customParams())),
        )
    }

    // Latency is measured from the request's own start, so a rejected request reports only the
    // time spent before rejection.
    private fun errorResult(req: TaskRequest, message: String, start: Long) = TaskResult(
        requestId = req.requestId, modelId = req.modelId, modelVersion = req.modelVersion,
        response = EMPTY, error = true, errorMessage = message,
        metadata = TaskResultMetadata(System.currentTimeMillis() - start, CustomParams.wire(customParams())),
    )

    companion object {
        // Shared empty output for every error result, so failures never carry partial adapter
        // output.
        private val EMPTY: JsonObject = buildJsonObject { }
    }
}
