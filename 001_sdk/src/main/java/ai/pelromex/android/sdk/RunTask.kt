package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.runtime.TaskRouter
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import ai.pelromex.android.sdk.ws.model.TaskMessage

/** Runs one task batch: route + run every request, send the result frame. */
internal suspend fun runTask(
    ws: PelroMexWebSocket,
    router: TaskRouter,
    task: TaskMessage,
) {
    // Results are sent once for the whole batch, only after every request has been handled.
    ws.sendTaskResults(router.handle(task))
}
