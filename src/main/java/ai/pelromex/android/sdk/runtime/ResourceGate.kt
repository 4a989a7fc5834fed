package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.ResourcePolicy
import ai.pelromex.android.sdk.api.model.GuardrailConfig
import ai.pelromex.android.sdk.api.model.ModelConfig
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Device-fit gate for model loading/downloading. Reads device resources (RAM, usable storage and
 * battery via [ResourceGate.Resources.probe]) and checks that `size × multiplier` fits within a
 * fraction of physical RAM. Blocks return a typed reason: `model_too_large_for_memory`,
 * `storage_quota_exceeded`, or `low_battery`.
 *
 * Guardrail thresholds come from [GuardrailConfig]; the RAM budget fraction is taken from
 * [ResourcePolicy.memoryBudgetFraction] when set, otherwise from `GuardrailConfig.budgetFraction`.
 */
internal object ResourceGate {

    data class Block(val code: String, val message: String)

    /** Device resources the gate consumes. */
    data class Resources(
        val totalMemBytes: Long,
        val usableStorageBytes: Long?,
        val batteryLevel: Double?,
        val batteryCharging: Boolean?,
    ) {
        companion object {
            fun probe(context: Context): Resources {
                val memInfo = ActivityManager.MemoryInfo()
                context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memInfo)
                // A null receiver returns the sticky battery broadcast at once without registering
                // anything, so nothing needs unregistering; the result is null when no broadcast
                // is available.
                val battIntent = context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                )

                val level = battIntent?.let {
                    val lv = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Level is a fraction in 0..1 (for example 45 of scale 100 gives 0.45); a
                    // missing extra or a non-positive scale yields null so the battery check is
                    // skipped.
                    if (lv < 0 || scale <= 0) null else lv.toDouble() / scale
                }
                val status = battIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // A full battery counts as charging, so a full device plugged in is never blocked
                // for low battery.
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

                return Resources(
                    totalMemBytes = memInfo.totalMem,
                    usableStorageBytes = runCatching { context.filesDir.usableSpace }.getOrNull(),
                    batteryLevel = level,
                    batteryCharging = battIntent?.let { charging },
                )
            }
        }
    }

    /**
     * Check whether [config] fits this device for [stage]. Returns null when compatible.
     * [policy] carries per-call overrides ([memoryBudgetFraction] / [maxModelBytes] /
     * [disableGuardrails]); the default applies no overrides. [disableGuardrails] bypasses every check.
     */
    fun evaluate(
        config: ModelConfig,
        stage: String,
        resources: Resources,
        guardrails: GuardrailConfig?,
        policy: ResourcePolicy = ResourcePolicy(),
    ): Block? {
        // Checked first, so no guardrail is read and nothing is ever blocked.
        if (policy.disableGuardrails) return null

        val g = guardrails ?: GuardrailConfig()
        val sizeBytes = normalizeSizeBytes(config.sizeBytes)

        // Size-based checks run only for a known positive size, so an unsized model passes them
        // all.
        if (sizeBytes > 0) {
            // A flat per-call byte cap ([maxModelBytes]), independent of the runtime multiplier.
            policy.maxModelBytes?.let { cap ->
                if (sizeBytes > cap) {
                    return Block(
                        "model_too_large_for_memory",
                        "model ${sizeBytes} B exceeds host maxModelBytes $cap",
                    )
                }
            }

            // RAM budget = (per-call fraction, else guardrail fraction) of total memory.
            val fraction = policy.memoryBudgetFraction ?: g.budgetFraction()
            val multiplier = g.multiplierFor(config.inferenceFramework)
            // Example: 2,000,000,000 B with multiplier 1.5 estimates 3,000,000,000 B of RAM,
            // blocked when the budget is smaller.
            val estimatedRamBytes = (sizeBytes * multiplier).toLong()
            // Unknown total memory falls back to the guardrail's assumed size.
            val totalMemBytes = resources.totalMemBytes.takeIf { it > 0 } ?: g.unknownMemoryBytes()
            val reservedBytes = (totalMemBytes * fraction).toLong()
            if (estimatedRamBytes > reservedBytes) {
                return Block(
                    "model_too_large_for_memory",
                    "estimated runtime ${estimatedRamBytes} B > budget " +
                        "${reservedBytes} B (fraction=$fraction, multiplier=$multiplier)",
                )
            }

            // Storage is checked only for downloads; a load reads a file already on disk.
            if (stage == STAGE_DOWNLOAD) {
                val headroom = g.storageHeadroom()
                val usable = resources.usableStorageBytes
                // Unknown usable storage never blocks.
                if (usable != null && sizeBytes * headroom > usable) {
                    return Block(
                        "storage_quota_exceeded",
                        "need ${(sizeBytes * headroom).toLong()} B, usable $usable B",
                    )
                }
            }
        }

        // Battery applies to downloads only, and is skipped when charging.
        if (stage == STAGE_DOWNLOAD) {
            val floor = g.batteryFloor()
            val level = resources.batteryLevel
            // Battery runs even when size is zero, so an unsized download can still be blocked; an
            // unknown level never blocks.
            if (level != null && level < floor && resources.batteryCharging != true) {
                return Block("low_battery", "battery $level below $floor and not charging")
            }
        }
        return null
    }

    /**
     * Normalize a [ModelConfig.sizeBytes] to raw bytes. Values below 1,000,000 are treated as MiB and
     * scaled by `1024 * 1024`. Null or non-positive sizes return `0` so byte-dependent gates are
     * skipped entirely.
     */
    fun normalizeSizeBytes(raw: Long?): Long {
        if (raw == null || raw <= 0L) return 0L
        // Below 1,000,000 the value counts as MiB: 500 becomes 524,288,000 B, while 1,000,000
        // stays 1,000,000 B, so sizes just either side of the cutoff differ by about a factor of a
        // million.
        return if (raw < 1_000_000L) raw * 1024L * 1024L else raw
    }

    const val STAGE_DOWNLOAD = "download"
    const val STAGE_LOAD = "load"
}
