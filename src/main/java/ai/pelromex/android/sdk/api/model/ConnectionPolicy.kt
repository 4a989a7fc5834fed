package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.math.pow

/**
 * The connection policy served by the platform: keep-alive, reconnect,
 * reregister and socket settings.
 *
 * Every field is optional: [runCatching] in [parse] rejects malformed JSON, and
 * callers fall back to [DEFAULT] when no policy is available. Each accessor
 * clamps the served value and falls back to its hardcoded default.
 */
@Serializable
internal data class ConnectionPolicy(
    val v: Int? = null,
    val keep_alive: ConnectionKeepAlive? = null,
    val reconnect: ConnectionReconnect? = null,
    val reregister: ConnectionReregister? = null,
    val socket: ConnectionSocket? = null,
) {
    /** Interval between keep-alive pings, clamped to 15–120s; default 30s. */
    fun pingIntervalSeconds(): Long =
        clampPositive(keep_alive?.ping_interval_seconds, 15L, 120L, DEFAULT_PING_INTERVAL_SECONDS)

    /** Initial reconnect delay in ms, clamped to 250–60_000. Default 1s. */
    fun initialDelayMs(): Long =
        clampPositive(reconnect?.initial_delay_ms, 250L, 60_000L, DEFAULT_INITIAL_DELAY_MS)

    /** Backoff multiplier, clamped to 1.0–4.0 (>1 grows). Default 2.0.
     *  A `strategy` of "fixed" pins 1.0 regardless. */
    fun multiplier(): Double =
        if (reconnect?.strategy == STRATEGY_FIXED) 1.0
        else reconnect?.multiplier
            ?.takeIf { it > 0.0 }
            ?.coerceIn(1.0, 4.0)
            ?: DEFAULT_MULTIPLIER

    /** Max reconnect delay in ms, clamped to 5_000–3_600_000. Default 30s. */
    fun maxDelayMs(): Long =
        clampPositive(reconnect?.max_delay_ms, 5_000L, 3_600_000L, DEFAULT_MAX_DELAY_MS)

    /** ± reconnect jitter in ms, clamped to 0–30_000. Default 500ms. */
    fun jitterMs(): Long =
        clampPositive(reconnect?.jitter_ms, 0L, 30_000L, DEFAULT_JITTER_MS)

    /**
     * Reconnect delay for [attempt] (0-based): `initial × multiplier^attempt`,
     * capped at [maxDelayMs].
     */
    fun reconnectDelayMs(attempt: Int): Long {
        // Negative attempts are treated as attempt 0. With defaults, attempt 3 gives 1000 × 2³ =
        // 8000ms, and attempt 5 gives 32000ms, which is capped to 30000ms.
        val raw = initialDelayMs() * multiplier().pow(attempt.coerceAtLeast(0))
        // A power that overflows to a non-finite value falls back to the cap.
        val capped = if (raw.isFinite()) raw.coerceAtMost(maxDelayMs().toDouble())
                     else maxDelayMs().toDouble()
        // Jitter is not applied here; the result is the bare capped delay.
        return capped.toLong()
    }

    /**
     * Max staleness in seconds, clamped to 3600–604_800 (1h–7d). Default 86400s
     * (24h).
     */
    fun maxStalenessSeconds(): Long =
        clampPositive(reregister?.max_staleness_seconds, 3600L, 604_800L, DEFAULT_MAX_STALENESS_SECONDS)

    /**
     * Delay before the next re-registration attempt after a refusal, in ms.
     * Prefers `reregister.on_refusal_retry_seconds` (clamped to 60–86_400s),
     * falls back to [legacyDeviceTimeoutSeconds] (unclamped), and finally to a
     * 600s default.
     */
    fun onRefusalRetryMs(legacyDeviceTimeoutSeconds: Double? = null): Long {
        val seconds = reregister?.on_refusal_retry_seconds
        if (seconds != null && seconds > 0.0) {
            // Clamping happens in seconds before scaling, so 30s becomes 60_000ms and 0.5 days'
            // worth stays as 43_200_000ms.
            return (seconds.coerceIn(60.0, 86_400.0) * 1000).toLong()
        }
        // Unlike the policy field, this value is not clamped, so a tiny positive timeout such as
        // 0.0004s yields 0ms.
        if (legacyDeviceTimeoutSeconds != null && legacyDeviceTimeoutSeconds > 0.0) {
            return (legacyDeviceTimeoutSeconds * 1000).toLong()
        }
        // A non-positive policy value or legacy timeout is skipped, so both must be absent or
        // non-positive to reach this.
        return DEFAULT_REFUSAL_RETRY_MS
    }

    /**
     * What to do on an authentication failure: [AUTH_STOP] (default) or
     * [AUTH_RETRY_SLOW]. Any other value falls back to [AUTH_STOP].
     */
    fun onAuthFailure(): String = reregister?.on_auth_failure
        ?.let { raw -> if (raw == AUTH_RETRY_SLOW) raw else AUTH_STOP }
        ?: AUTH_STOP

    companion object {
        const val DEFAULT_PING_INTERVAL_SECONDS: Long = 30L
        const val DEFAULT_INITIAL_DELAY_MS: Long = 1_000L
        const val DEFAULT_MULTIPLIER: Double = 2.0
        const val DEFAULT_MAX_DELAY_MS: Long = 30_000L
        const val DEFAULT_JITTER_MS: Long = 500L

        /** Default max staleness: 24h. */
        const val DEFAULT_MAX_STALENESS_SECONDS: Long = 86_400L

        /** Default refusal retry delay when neither `on_refusal_retry_seconds`
         *  nor the legacy device timeout is present: 600s (10min). */
        const val DEFAULT_REFUSAL_RETRY_MS: Long = 600_000L

        const val AUTH_STOP: String = "stop"
        const val AUTH_RETRY_SLOW: String = "retry_slow"
        /** The fixed-cadence ``strategy`` value: a constant retry interval with
         *  no growth. Any other (or absent) value uses the multiplier. */
        const val STRATEGY_FIXED: String = "fixed"

        /** A policy with every field absent, so every accessor yields its default. */
        val DEFAULT: ConnectionPolicy = ConnectionPolicy()

        /**
         * Unknown keys are ignored so that a policy with extra fields still decodes; lenient mode
         * accepts loosely formatted values.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Parse a connection policy block, returning `null` when [element] is
         * not a JSON object or cannot be decoded, so the caller falls back to
         * [DEFAULT]. Malformed JSON never throws.
         */
        fun parse(element: JsonElement?): ConnectionPolicy? {
            // A JSON null, array or primitive is rejected before decoding is attempted.
            val obj = element as? JsonObject ?: return null
            // Any decoding exception, such as a type mismatch, becomes null.
            return runCatching { json.decodeFromJsonElement(serializer(), obj) }.getOrNull()
        }

        /**
         * A zero, negative or absent value yields the default rather than the minimum; a positive
         * value is truncated toward zero before clamping, so 0.9 becomes 0 and then rises to the
         * minimum.
         */
        private fun clampPositive(value: Double?, min: Long, max: Long, default: Long): Long =
            if (value != null && value > 0.0) value.toLong().coerceIn(min, max) else default
    }
}
