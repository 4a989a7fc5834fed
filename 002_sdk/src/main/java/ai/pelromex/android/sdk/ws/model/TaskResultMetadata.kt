package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

/**
 * Metadata for task result
 */
@Serializable
data class TaskResultMetadata(
    val processingTime: Long
)
