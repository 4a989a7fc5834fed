/*
 * Serializable socket settings; both fields default to null, so keys missing from the input decode
 * as null.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectionSocket(
    /** Idle timeout in seconds. */
    val idle_timeout_seconds: Double? = null,
    val session_resume: Boolean? = null,
)
