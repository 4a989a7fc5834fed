package ai.pelromex.android.sdk.runtime

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Crash forensics for on-device inference.
 * Android processes can die for reasons that don't throw (OOM-kill, segfault, ANR): the
 * SDK marks the in-flight inference when [setPhase] starts it and clears it on a clean
 * [clearPhase]. A marker still present at startup means the previous process didn't shut
 * down cleanly.
 *
 * State persists to a SharedPreferences file; [save] commits synchronously.
 */
internal class CrashGuard(
    context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * On SDK init: applies the startup-marker detection and returns a synthesized
     * [CrashReport] when the previous process died mid-inference without a clean
     * shutdown.
     */
    fun onBoot(): CrashReport? {
        // The boot result is saved before returning so the same leftover marker is not reported
        // again on the next start.
        val (next, report) = CrashGuardState.onBoot(load(), clock())
        save(next)
        return report
    }

    /** Sets the active-inference phase marker. */
    fun setPhase(phase: String, modelId: String? = null, modelVersion: String? = null) {
        val state = load()
        // Load-modify-save with no locking, so concurrent callers can overwrite each other's
        // changes.
        save(state.copy(phase = phase, modelId = modelId, modelVersion = modelVersion))
    }

    /** A clean inference outcome: clears the phase marker and records the shutdown code. */
    fun clearPhase(lastShutdownCode: String) {
        save(
            load().copy(
                phase = null,
                modelId = null,
                modelVersion = null,
                lastShutdown = LastShutdown(code = lastShutdownCode, ts = clock()),
            ),
        )
    }

    /** True iff `(modelId, modelVersion)` is blocklisted (expired rows pruned first). */
    fun isBlocklisted(modelId: String, modelVersion: String): Boolean {
        val state = load()
        val pruned = CrashGuardState.pruneBlocklist(state, clock())
        // Identity comparison works because pruneBlocklist hands back the same instance when
        // nothing expired, so a read with no expired rows costs no disk write.
        if (pruned !== state) save(pruned)
        return CrashGuardState.key(modelId, modelVersion) in pruned.blocklist
    }

    // -- persistence ------------------------------------------------------

    private fun load(): CrashGuardState {
        val raw = prefs.getString(KEY_STATE, null) ?: return CrashGuardState()
        // A corrupt or schema-incompatible blob falls back to an empty state rather than throwing,
        // which drops any recorded marker, streak and blocklist.
        return runCatching { json.decodeFromString(CrashGuardState.serializer(), raw) }
            .getOrNull() ?: CrashGuardState()
    }

    private fun save(state: CrashGuardState) {
        // A failed write is swallowed; crash bookkeeping must never take down the caller.
        runCatching {
            // commit(), not apply(): the write is durable before the process can die.
            prefs.edit().putString(KEY_STATE, json.encodeToString(CrashGuardState.serializer(), state)).commit()
        }
    }

    private companion object {
        const val PREFS_NAME = "pelromex"
        const val KEY_STATE = "guard_state"
        /**
         * Unknown keys are ignored so state written by a build with extra fields still decodes.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
