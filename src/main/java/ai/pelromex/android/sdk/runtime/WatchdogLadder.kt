package ai.pelromex.android.sdk.runtime

/**
 * Watchdog decision core. Pure and clock-free: every call takes an explicit
 * `now` so the whole ladder is unit-testable with integer inputs.
 *
 * Threshold ladder on `usedBytes / budgetBytes`:
 *   - `>  shutdownPct`                                        → SHUTDOWN (absorbing)
 *   - OR `lowMemory == true`                                  → DEGRADE
 *   - OR `>  degradePct`                                      → DEGRADE
 *   - `>  warnPct` (and not otherwise degraded)               → WARN
 *   - `<  recoverPct` held continuously for `recoverHoldMs`,
 *     while not in NORMAL                                     → RECOVER
 *
 * With a non-positive budget only the lowMemory rule applies.
 */
class WatchdogLadder(
    private val warnPct: Double,
    private val degradePct: Double,
    private val shutdownPct: Double,
    private val recoverPct: Double,
    private val recoverHoldMs: Long,
    private val budgetBytes: Long,
) {
    enum class State { NORMAL, WARN, DEGRADED, SHUTDOWN }
    enum class Action { WARN, DEGRADE, RECOVER, SHUTDOWN }

    var state: State = State.NORMAL
        private set

    /** Time the below-recover hold started; null while no hold is running. */
    private var belowRecoverSince: Long? = null

    /**
     * Evaluator. Mutates only the recover-hold tracking, never [state].
     */
    fun onSample(usedBytes: Long, lowMemory: Boolean, now: Long): Action? {
        // Without a positive budget no ratio exists, so only the lowMemory signal can raise an
        // action and recovery can never be proposed.
        if (budgetBytes <= 0) {
            return if (lowMemory) Action.DEGRADE else null  // avoids dividing by a non-positive budget
        }
        val ratio = usedBytes.toDouble() / budgetBytes.toDouble()
        return when {
            ratio > shutdownPct -> Action.SHUTDOWN
            // lowMemory forces DEGRADE even at a low ratio, but a ratio above shutdownPct still
            // wins.
            lowMemory || ratio > degradePct -> Action.DEGRADE
            ratio > warnPct -> Action.WARN
            // Example: with recoverHoldMs 5000 and a first low sample at 1000, RECOVER is proposed
            // from 6000 on; any sample outside the range resets the hold.
            ratio < recoverPct && state != State.NORMAL -> {
                // The first sample below the threshold starts the hold; a recoverHoldMs of 0
                // proposes RECOVER at once.
                val since = belowRecoverSince ?: now.also { belowRecoverSince = it }
                if (now - since >= recoverHoldMs) Action.RECOVER else null
            }
            else -> {
                // A ratio between recoverPct and warnPct, or any ratio while NORMAL, clears the
                // hold so it must restart from the next low sample.
                belowRecoverSince = null
                null
            }
        }
    }

    /**
     * Applies the proposed [action]'s transition relative to [state],
     * enforcing absorbing SHUTDOWN. Returns null when no transition occurs
     * (same-state repeat, or anything after SHUTDOWN).
     */
    fun transition(action: Action, now: Long): Action? {
        // SHUTDOWN is absorbing: every later action is ignored and the state never leaves it.
        if (state == State.SHUTDOWN) return null
        return when (action) {
            Action.SHUTDOWN -> {
                state = State.SHUTDOWN
                Action.SHUTDOWN
            }
            Action.DEGRADE -> {
                belowRecoverSince = null
                if (state == State.DEGRADED) null
                else {
                    state = State.DEGRADED
                    Action.DEGRADE
                }
            }
            Action.WARN -> {
                belowRecoverSince = null
                // WARN only escalates from NORMAL; it never downgrades a DEGRADED state.
                if (state != State.NORMAL) null
                else {
                    state = State.WARN
                    Action.WARN
                }
            }
            Action.RECOVER -> {
                // Clearing the hold means a further RECOVER needs another full hold period.
                belowRecoverSince = null
                if (state == State.NORMAL) null
                else {
                    state = State.NORMAL
                    Action.RECOVER
                }
            }
        }
    }
}
