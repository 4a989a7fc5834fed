/*
 * Kotlinx-serializable model id, version and status; no field has a default, so all three are
 * required when decoding.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
data class SlmConfigStatus(
    val modelId: String,
    val modelVersion: String,
    val status: String,
)
