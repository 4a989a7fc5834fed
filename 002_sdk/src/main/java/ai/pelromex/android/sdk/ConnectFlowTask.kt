package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.runtime.TaskRouter
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import ai.pelromex.android.sdk.ws.model.TaskMessage

/**
 * Runs a task received over the WebSocket through the local TaskRouter
 * and sends the results back over the same socket.
 */
internal class ConnectFlowTask(
    private val ws: PelroMexWebSocket,
    private val currentRouter: TaskRouter,
    private val task: TaskMessage,
) {
    /**
     * Results are sent only after handle returns. If handle throws, nothing is sent and the
     * exception propagates to the caller.
     */
    suspend fun run() {
        val taskResult = currentRouter.handle(task)
        ws.sendTaskResults(taskResult)
    }
}
