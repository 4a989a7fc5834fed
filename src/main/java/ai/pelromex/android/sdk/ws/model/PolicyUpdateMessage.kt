/*
 * Defines a kotlinx-serializable record whose v and connection default to null, so decoding
 * accepts input without them; connection stays a raw JsonObject.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PolicyUpdateMessage(
    val type: String,
    val v: Int? = null,
    val connection: JsonObject? = null
)
