/*
 * Defines a kotlinx-serializable record carrying a type tag, device and session identifiers, SDK
 * version, and a list of SlmConfigStatus entries.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
data class HelloMessage(
    val type: String,
    val deviceId: String,
    val sessionKey: String,
    val sdkVersion: String,
    val slmConfig: List<SlmConfigStatus>
)
