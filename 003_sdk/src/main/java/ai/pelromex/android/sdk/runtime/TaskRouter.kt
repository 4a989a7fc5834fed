/*
 * Runs each request of a task batch through the adapter for its model and turns every outcome into
 * a TaskResult, one per request and in request order. Adapters come from the shared map or, when
 * missing, from the loader, which then adds them to that map. Errors become error results instead
 * of escaping handle.
 */
package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.adapter.AdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.ws.model.TaskMessage
import ai.pelromex.android.sdk.ws.model.TaskResult
import ai.pelromex.android.sdk.ws.model.TaskResultMetadata
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class TaskRouter(
    private val adapters: MutableMap<String, InferenceAdapter>,
    private val configs: Map<String, ModelConfig>,
    private val loader: AdapterLoader
) {
    /**
     * Requests run one after another, so a slow model delays the later requests in the same batch.
     */
    suspend fun handle(batch: TaskMessage): List<TaskResult> {
        val out = mutableListOf<TaskResult>()
        
        for (req in batch.requests) {
            val start = System.currentTimeMillis()
            // Load the adapter on first use and cache it for later requests
            val adapter = adapters[req.modelId] ?: loader.lazyLoad(req.modelId, configs)?.also { 
                adapters[req.modelId] = it 
            }
            // A null adapter means neither the map nor the loader had one; the request gets
            // "model_not_ready" without run being called.
            val res = if (adapter == null) {
                errorResult(req.requestId, req.modelId, req.modelVersion, "model_not_ready", start)
            } else try {
                val output = adapter.run(req.input)
                TaskResult(
                    requestId = req.requestId,
                    modelId = req.modelId,
                    modelVersion = req.modelVersion,
                    output = output,
                    isError = false,
                    errorMessage = "",
                    metadata = TaskResultMetadata(System.currentTimeMillis() - start)
                )
            } catch (e: Throwable) {
                // Catching here keeps one failing request from dropping the rest of the batch; a
                // null exception message becomes "error".
                errorResult(req.requestId, req.modelId, req.modelVersion, e.message ?: "error", start)
            }
            out.add(res)
        }
        
        return out
    }
    
    companion object {
        private val EMPTY: JsonObject = buildJsonObject { }
    }
    
    private fun errorResult(
        requestId: String,
        modelId: String,
        modelVersion: String,
        message: String,
        since: Long
    ): TaskResult {
        // Error results carry an empty JSON object as output plus the elapsed time since the
        // request started, e.g. start 1000 and now 1250 gives 250.
        return TaskResult(requestId, modelId, modelVersion, EMPTY, true, message, TaskResultMetadata(System.currentTimeMillis() - since))
    }
}
