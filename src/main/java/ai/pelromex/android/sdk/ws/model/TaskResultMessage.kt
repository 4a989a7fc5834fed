/*
 * Groups a list of task results with a device ID and session key into one serializable message.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskResultMessage(
    val requests: List<TaskResult>,
    val deviceId: String,
    val sessionKey: String
)
