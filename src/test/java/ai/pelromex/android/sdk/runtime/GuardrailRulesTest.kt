package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.api.model.GuardrailConfig
import ai.pelromex.android.sdk.runtime.WatchdogLadder.Action
import ai.pelromex.android.sdk.runtime.WatchdogLadder.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuardrailRulesTest {
    /**
     * Arguments in order: warn 0.70, degrade 0.85, shutdown 0.95, recover 0.60, a 5000 ms hold,
     * then the budget. A sample's ratio is its value over the budget.
     */
    private fun ladder(budget: Long = 1_000) = WatchdogLadder(0.70, 0.85, 0.95, 0.60, 5_000, budget)

    @Test fun `the ladder warns, degrades and shuts down on the ratio or lowMemory`() {
        val l = ladder()
        assertNull(l.onSample(500, lowMemory = false, now = 0))
        assertEquals(Action.WARN, l.onSample(710, false, 0))
        assertEquals(Action.DEGRADE, l.onSample(860, false, 0))
        // lowMemory alone gives DEGRADE even at a ratio of 0.1.
        assertEquals(Action.DEGRADE, l.onSample(100, lowMemory = true, now = 0))
        assertEquals(Action.SHUTDOWN, l.onSample(960, lowMemory = true, now = 0))
        // With a zero budget there is no ratio, yet lowMemory still degrades.
        assertEquals(Action.DEGRADE, ladder(budget = 0).onSample(10, lowMemory = true, now = 0))
        // With a negative budget and no lowMemory, no sample raises an action, even one of 10_000.
        assertNull(ladder(budget = -1).onSample(10_000, lowMemory = false, now = 0))
    }

    @Test fun `recovery needs the hold below the recover ratio, and shutdown is absorbing`() {
        val l = ladder()
        // onSample only suggests an action; transition applies it. WARN applied on top of DEGRADE
        // returns null, as the state does not step down that way.
        assertEquals(Action.DEGRADE, l.transition(Action.DEGRADE, 0))
        assertNull(l.transition(Action.WARN, 0))
        // A sample below 0.60 starts the hold. The 650 (ratio 0.65) at 3000 restarts it, so from
        // 4000 the 5000 ms hold ends at 9000, not at 8999.
        assertNull(l.onSample(100, false, 1_000))
        assertNull(l.onSample(650, false, 3_000)) // between recover and warn: the hold restarts
        assertNull(l.onSample(100, false, 4_000))
        assertNull(l.onSample(100, false, 8_999))
        assertEquals(Action.RECOVER, l.onSample(100, false, 9_000))
        assertEquals(Action.RECOVER, l.transition(Action.RECOVER, 9_000))
        assertEquals(State.NORMAL, l.state)
        assertEquals(Action.SHUTDOWN, l.transition(Action.SHUTDOWN, 10_000))
        // Once SHUTDOWN is applied, RECOVER is refused and the state stays SHUTDOWN.
        assertNull(l.transition(Action.RECOVER, 11_000))
        assertEquals(State.SHUTDOWN, l.state)
    }

    @Test fun `guardrail config falls back to defaults and takes positive overrides`() {
        val d = GuardrailConfig()
        assertEquals(listOf(0.3, 0.2, 1.2), listOf(d.budgetFraction(), d.batteryFloor(), d.storageHeadroom()))
        // 2L shl 30 is 2 GiB, 2_147_483_648 bytes.
        assertEquals(2L shl 30, d.unknownMemoryBytes())
        // The framework name is trimmed and case-folded, so " GGUF " gets the gguf multiplier 1.4.
        // A null framework gets 2.0.
        assertEquals(1.4, d.multiplierFor(" GGUF "), 0.0)
        assertEquals(2.0, d.multiplierFor(null), 0.0)
        val o = GuardrailConfig(memoryBudgetFraction = 0.5, frameworkMultipliers = mapOf("onnx" to 3.0, "gguf" to -1.0),
            minBatteryLevel = 0.0, unknownMemoryGb = 4.0)
        assertEquals(0.5, o.budgetFraction(), 0.0)
        assertEquals(3.0, o.multiplierFor("onnx"), 0.0)
        assertEquals(1.4, o.multiplierFor("gguf"), 0.0)
        assertEquals(0.2, o.batteryFloor(), 0.0)
        assertEquals(4L shl 30, o.unknownMemoryBytes())
    }

    @Test fun `sizes below a million are MiB and non-positive sizes are zero`() {
        // Sizes under a million are taken as MiB: 500 * 1_048_576 = 524_288_000. One million is
        // already bytes. Null and -5 give 0.
        assertEquals(listOf(0L, 0L, 524_288_000L, 1_000_000L),
            listOf(null, -5L, 500L, 1_000_000L).map(ResourceGate::normalizeSizeBytes))
    }

    @Test fun `crashes count within 24 h and the blocklist expires`() {
        val hour = 3_600_000L
        val dying = CrashGuardState(phase = "loading", modelId = "m", modelVersion = "1")
        // The boot after a crash in the loading phase reports oom_suspected, but one crash does
        // not blocklist.
        val (first, report1) = CrashGuardState.onBoot(dying, now = 0)
        assertEquals("oom_suspected" to null, report1!!.code to report1.blocklistedModel)
        // A second crash of m@1 at 23 h, within 24 h of the first, blocklists it until 23 + 24 =
        // 47 h.
        val (second, report2) = CrashGuardState.onBoot(first.copy(phase = "sampling", modelId = "m", modelVersion = "1"), now = 23 * hour)
        assertEquals("m@1", report2!!.blocklistedModel)
        assertEquals(47 * hour, second.blocklist.getValue("m@1").until)
        // The entry survives 1 ms before its until time and is pruned at exactly until.
        assertEquals(1, CrashGuardState.pruneBlocklist(second, 47 * hour - 1).blocklist.size)
        assertEquals(0, CrashGuardState.pruneBlocklist(second, 47 * hour).blocklist.size)

        // At 25 h the first crash at 0 is outside the 24 h window, so the count restarts at 1 and
        // nothing is blocklisted.
        val (late, lateReport) = CrashGuardState.onBoot(first.copy(phase = "loading", modelId = "m", modelVersion = "1"), now = 25 * hour)
        assertNull(lateReport!!.blocklistedModel)
        assertEquals(1, late.modelCrashes.getValue("m@1").count)
        // A crash in the running phase is reported as "unknown".
        assertEquals("unknown", CrashGuardState.onBoot(CrashGuardState(phase = "running"), 0).second!!.code)
    }
}
