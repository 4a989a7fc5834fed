/*
 * Serializable holder for optional watchdog settings; every field defaults to null, so omitted
 * keys decode as null.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchdogConfig(
    val warnPct: Double? = null,
    val degradePct: Double? = null,
    val shutdownPct: Double? = null,
    val sampleMs: Long? = null,
    val recoverPct: Double? = null,
    val recoverHoldMs: Long? = null,
)
