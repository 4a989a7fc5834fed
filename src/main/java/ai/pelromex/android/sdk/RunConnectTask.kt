package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.runtime.TaskRouter
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import ai.pelromex.android.sdk.ws.model.TaskMessage

/** Routes a received task and sends its results back over the socket. */
internal suspend fun runConnectTask(ws: PelroMexWebSocket, router: TaskRouter, task: TaskMessage) {
    // The task is handled fully before anything is sent, so the socket receives the router's
    // complete results in one call.
    ws.sendTaskResults(router.handle(task))
}
