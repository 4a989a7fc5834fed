/*
 * Serializable settings record whose six fields are all nullable and default to null, so absent
 * keys decode cleanly.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

/**
 * Property names stay snake_case, so serialized keys match them exactly.
 */
@Serializable
data class ConnectionReconnect(
    val strategy: String? = null,
    val initial_delay_ms: Double? = null,
    val multiplier: Double? = null,
    val max_delay_ms: Double? = null,
    val jitter_ms: Double? = null,
    val give_up_after_attempts: Double? = null,
)
