/*
 * Kotlinx-serializable reregister message; reason and delay_jitter_ms default to null, so either
 * may be omitted.
 */
package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

@Serializable
data class ReregisterMessage(
    val type: String,
    val reason: String? = null,
    val delay_jitter_ms: Double? = null,
)
