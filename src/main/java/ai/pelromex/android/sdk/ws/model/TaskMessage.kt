/*
 * Pairs a batch of task requests with a session key, encoded and decoded through
 * kotlinx.serialization.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
internal data class TaskMessage(
    @Serializable(with = TaskRequestListSerializer::class)
    val requests: List<TaskRequest>,
    val metadataRequested: Boolean = false,
    val sessionKey: String,
)
