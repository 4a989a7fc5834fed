package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

/**
 * A keep-alive configuration: the ping interval in seconds and the transport.
 * Both fields are optional.
 */
@Serializable
internal data class ConnectionKeepAlive(
    val ping_interval_seconds: Double? = null,
    val transport: String? = null
)
