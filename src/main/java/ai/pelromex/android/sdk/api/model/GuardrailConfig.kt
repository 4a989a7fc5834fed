package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

/**
 * Thresholds and reserves consumed by the device guardrail engine.
 *
 * Each field is nullable: a backend that does not send a particular value leaves
 * it null, and the accessor below supplies the SDK default captured by the
 * constants. Because each field is nullable, an entire `GuardrailConfig` may also
 * be absent (null) or `{}`: in that case every accessor returns the default.
 */
@Serializable internal data class GuardrailConfig(
    val memoryBudgetFraction: Double? = null,
    val frameworkMultipliers: Map<String, Double>? = null,
    val minBatteryLevel: Double? = null,
    val storageHeadroom: Double? = null,
    val unknownMemoryGb: Double? = null,
    val watchdog: WatchdogConfig? = null,
) {
    /** Fraction of available device RAM a model load may use. */
    fun budgetFraction(): Double {
        val v = memoryBudgetFraction
        // Zero and negative values count as unset, so a backend cannot disable the budget by
        // sending 0.
        return if (v != null && v > 0) v else DEFAULT_MEMORY_BUDGET_FRACTION
    }

    /** Runtime multiplier for a framework tag; prefers backend overrides, then known defaults. */
    fun multiplierFor(framework: String?): Double {
        // Normalising case and whitespace lets " GGUF " match the lowercase keys; a null framework
        // becomes the empty key, which matches no default and falls through to 2.0.
        val key = framework?.trim()?.lowercase().orEmpty()
        // A non-positive backend override is ignored rather than returned, so the lookup continues
        // to the built-in table.
        frameworkMultipliers?.get(key)?.let { if (it > 0) return it }
        return DEFAULT_FRAMEWORK_MULTIPLIERS[key] ?: DEFAULT_FRAMEWORK_MULTIPLIER
    }

    /** Minimum battery level floor. */
    fun batteryFloor(): Double {
        val v = minBatteryLevel
        return if (v != null && v > 0) v else DEFAULT_MIN_BATTERY_LEVEL
    }

    /** Required free storage expressed as a model-size multiplier. */
    fun storageHeadroom(): Double {
        val v = storageHeadroom
        return if (v != null && v > 0) v else DEFAULT_STORAGE_HEADROOM
    }

    /** Fallback RAM size in bytes when total memory is unknown. */
    fun unknownMemoryBytes(): Long {
        val gb = unknownMemoryGb
        val value = if (gb != null && gb > 0) gb else DEFAULT_UNKNOWN_MEMORY_GB
        // Uses binary gigabytes: the default 2.0 yields 2 * 1073741824 = 2147483648 bytes;
        // fractions are truncated by toLong.
        return (value * BYTES_PER_GB).toLong()
    }

    internal companion object {
        const val DEFAULT_MEMORY_BUDGET_FRACTION = 0.3
        const val DEFAULT_FRAMEWORK_MULTIPLIER = 2.0
        const val DEFAULT_MIN_BATTERY_LEVEL = 0.2
        const val DEFAULT_STORAGE_HEADROOM = 1.2
        const val DEFAULT_UNKNOWN_MEMORY_GB = 2.0
        private const val BYTES_PER_GB = 1024.0 * 1024.0 * 1024.0

        /**
         * Keys must stay lowercase because lookups lowercase the tag before matching.
         */
        val DEFAULT_FRAMEWORK_MULTIPLIERS = mapOf(
            "onnx" to 2.0,
            "transformersjs" to 2.5,
            "transformers" to 2.5,
            "gguf" to 1.4
        )
    }
}
