package ai.pelromex.android.sdk.runtime

import kotlinx.serialization.Serializable

/**
 * On-device OOM crash guard.
 *
 * - [phase] stays set while the process is in a phase. If it is still set at the next
 *   process start, the previous process died in that phase instead of shutting down cleanly.
 * - [modelCrashes] counts unclean deaths while in a risky phase, per (model_id@model_version),
 *   within a rolling window; reaching the threshold inside that window backs off the model.
 * - [blocklist] is a temporary back-off installed after repeated OOMs, NOT a permanent ban;
 *   expired entries are pruned.
 *
 * Counts and [CrashReport.code] use OOM-class phases only (downloading/loading/sampling).
 * [CrashReport.phase] is whatever phase was left set, risky or not.
 */
@Serializable
internal data class CrashGuardState(
    val phase: String? = null,
    val modelId: String? = null,
    val modelVersion: String? = null,
    val modelCrashes: Map<String, CrashCount> = emptyMap(),
    val blocklist: Map<String, BlockEntry> = emptyMap(),
    val lastShutdown: LastShutdown? = null,
) {
    companion object {
        private val RISKY_PHASES = setOf("downloading", "loading", "sampling")
        private const val CRASH_WINDOW_MS = 24L * 60 * 60 * 1000
        private const val BLOCKLIST_MS = 24L * 60 * 60 * 1000
        /** Crashes within the window before backing a model off. */
        private const val CRASHES_TO_BLOCKLIST: Int = 2

        fun key(modelId: String, modelVersion: String): String = "$modelId@$modelVersion"

        /**
         * Pure boot transition: consume the crash evidence left in [state], prune expired
         * back-off entries, install a back-off if the threshold is hit, and return the new
         * state plus the report to dispatch (null when it was a clean previous process).
         */
        fun onBoot(state: CrashGuardState, now: Long): Pair<CrashGuardState, CrashReport?> {
            val pruned = pruneBlocklist(state, now)
            // No phase left set means the previous process shut down cleanly, so there is no
            // report and only pruning applies.
            val phase = pruned.phase ?: return pruned to null
            val risky = phase in RISKY_PHASES
            // The phase and model fields are cleared so the same evidence is not counted again at
            // the next boot.
            var next = pruned.copy(phase = null, modelId = null, modelVersion = null)
            var blocklistedKey: String? = null

            // A risky death without both model fields is still reported, but it is not counted or
            // blocked.
            if (risky && pruned.modelId != null && pruned.modelVersion != null) {
                val k = key(pruned.modelId, pruned.modelVersion)
                val prior = pruned.modelCrashes[k]
                // A count whose window started 24 h or more ago restarts at 1 with firstAt = now.
                // For example, with firstAt = 0, a crash at 23 h makes the count 2, but a crash at
                // 25 h resets it to 1.
                val inWindow = prior != null && now - prior.firstAt < CRASH_WINDOW_MS
                // The !! is sound because inWindow is only true when prior is non-null.
                val newCount = if (inWindow) prior!!.count + 1 else 1
                val firstAt = if (inWindow) prior!!.firstAt else now
                next = next.copy(modelCrashes = next.modelCrashes + (k to CrashCount(newCount, firstAt)))
                // When the threshold of 2 is reached, the block is re-installed on every further
                // in-window crash, so each one pushes the back-off end to now + 24 h.
                if (newCount >= CRASHES_TO_BLOCKLIST) {
                    next = next.copy(blocklist = next.blocklist + (k to BlockEntry(now + BLOCKLIST_MS)))
                    blocklistedKey = k
                }
            }

            val report = CrashReport(
                code = if (risky) "oom_suspected" else "unknown",
                phase = phase,
                modelId = pruned.modelId,
                modelVersion = pruned.modelVersion,
                blocklistedModel = blocklistedKey,
            )
            return next to report
        }

        /** Drop expired back-off entries. */
        fun pruneBlocklist(state: CrashGuardState, now: Long): CrashGuardState {
            // An entry expires exactly when now reaches until.
            val live = state.blocklist.filterValues { it.until > now }
            // The same instance is returned when nothing expired, so callers can detect
            // "unchanged" by identity.
            return if (live.size == state.blocklist.size) state else state.copy(blocklist = live)
        }
    }
}
