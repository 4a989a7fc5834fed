/*
 * Serializable reregistration settings; every field defaults to null, so keys missing from the
 * input decode as null.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectionReregister(
    val max_staleness_seconds: Double? = null,
    val on_refusal_retry_seconds: Double? = null,
    val on_auth_failure: String? = null,
)
