/*
 * Holds one request's outcome from a model: its JSON response, an error flag with message, and
 * metadata, all serializable through kotlinx.serialization.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TaskResult(
    val requestId: String,
    val modelId: String,
    val modelVersion: String,
    val response: JsonObject,
    val error: Boolean,
    val errorMessage: String,
    val metadata: TaskResultMetadata
)
