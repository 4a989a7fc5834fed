/*
 * Holds a hello acknowledgement message; with no defaults, kotlinx.serialization requires every
 * field when decoding.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
internal data class HelloAckMessage(
    val type: String,
    val deviceId: String,
    val sdkVersion: String,
    val sessionKey: String,
    val status: String,
    val timestamp: Long,
)
