/*
 * One request naming a model and version, with its input kept as an untyped JSON object.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TaskRequest(
    val requestId: String,
    val modelId: String,
    val modelVersion: String,
    val input: JsonObject,
)
