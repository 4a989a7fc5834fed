package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.runtime.CrashGuard
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.BatteryManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Preflight gates, the memory watchdog and crash forensics, through PelroMexSdk. */
@RunWith(RobolectricTestRunner::class)
class GuardrailTest {
    private val h = Harness()
    private val backend = h.backend
    private val app get() = h.host.app

    @After fun tearDown() = h.close()

    private fun event(type: String, modelId: String): JsonObject? = backend.events().firstOrNull {
        it["type"]!!.jsonPrimitive.content == type && it["modelId"]?.jsonPrimitive?.content == modelId
    }

    private fun flushEvents() {
        h.host.background()
        await("background flush") { h.hasEvent("host.background") }
    }

    private fun lowBattery() = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))

    @Test fun `models over the host cap, the memory budget or the served storage headroom are not downloaded`() {
        backend.configSettings = json("""{"cfg-1":{"guardrails":{"storageHeadroom":1e6}}}""")
        backend.addOnnxModel("sentiment")
        backend.addOnnxModel("oversize", "sequence_classification", null, "config.json", "sizeBytes" to 3_000_000_000L)
        backend.addOnnxModel("huge", "sequence_classification", null, "config.json", "sizeBytes" to 900)
        backend.addOnnxModel("roomy", "sequence_classification", null, "config.json", "sizeBytes" to 1)
        h.start(resourcePolicy = ResourcePolicy(maxModelBytes = 2_000_000_000L))

        assertEquals(mapOf("sentiment" to "idle", "oversize" to "error", "huge" to "error", "roomy" to "error"), h.awaitHello())
        assertTrue(backend.fileRequests.all { "/sentiment/" in it })
        flushEvents()
        fun block(id: String) = event("guardrail.preflight_blocked", id)!!.let { it["code"]!!.jsonPrimitive.content to it["message"]!!.jsonPrimitive.content }
        assertEquals("model_too_large_for_memory", block("oversize").first)
        assertTrue(block("oversize").second.contains("maxModelBytes"))
        // The memory-budget block of "huge" has the same type and code, so it folds into that event.
        assertEquals("2", event("guardrail.preflight_blocked", "oversize")!!["data"]!!.jsonObject["repeat"]!!.jsonPrimitive.content)
        assertEquals("storage_quota_exceeded", block("roomy").first)
    }

    @Test fun `a download on low battery while not charging is blocked`() {
        lowBattery()
        backend.addOnnxModel("sentiment")
        h.start()
        await("blocked register") { backend.registers.isNotEmpty() }
        Thread.sleep(500)
        flushEvents()
        assertEquals("low_battery", event("guardrail.preflight_blocked", "sentiment")!!["code"]!!.jsonPrimitive.content)
        assertTrue(backend.fileRequests.isEmpty())
    }

    @Test fun `disableGuardrails lets every model through`() {
        lowBattery()
        backend.addOnnxModel("huge", "sequence_classification", text("good"), "config.json", "sizeBytes" to 900)
        h.start(resourcePolicy = ResourcePolicy(disableGuardrails = true))
        assertEquals(mapOf("huge" to "idle"), h.awaitHello())
    }

    private fun statusFrames() = backend.frames("hello_ack").map { it["status"]!!.jsonPrimitive.content }

    @Test fun `critical memory degrades to the primary model and recovery reopens the gate`() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 4L shl 30 })
        backend.configSettings = json("""{"cfg-1":{"guardrails":{"watchdog":{"sampleMs":100,"recoverHoldMs":1500}}}}""")
        backend.addOnnxModel("primary")
        backend.addOnnxModel("second")
        val calls = mutableListOf<String>()
        h.start(listener = object : PelroMexListener {
            override fun onDegraded(reason: String) { calls += "degraded:$reason" }
            override fun onRecovered() { calls += "recovered" }
        })
        h.awaitHello()
        Thread.sleep(300)
        // Hiding the UI is routine, not pressure.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(setOf("primary", "second"), h.sdk!!.adapters.keys)

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals(setOf("primary"), h.sdk!!.adapters.keys)
        backend.sendTasks(request("r1", "primary", text("good")))
        assertEquals("degraded", h.awaitResults().single()["errorMessage"]!!.jsonPrimitive.content)
        await("error status") { statusFrames() == listOf("error") }

        await("recovery") { statusFrames() == listOf("error", "idle") }
        assertEquals(listOf("degraded:memory_pressure", "recovered"), calls)
        backend.sendTasks(request("r2", "primary", text("good")))
        assertEquals("false", h.awaitResults(2).single()["error"]!!.jsonPrimitive.content)
        flushEvents()
        assertTrue(event("model.evicted", "second") != null)
    }

    @Test fun `memory complete shuts the SDK down until start(), even after a stop(), loads the models and reconnects on foreground`() {
        backend.addOnnxModel("sentiment")
        val shutdowns = mutableListOf<String>()
        val sdk = h.start(listener = object : PelroMexListener {
            override fun onShutdown(reason: String) { shutdowns += reason }
        })
        h.awaitHello()
        Thread.sleep(300)

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        await("close 4002") { 4002 in backend.closes }
        await("listener") { shutdowns == listOf("memory_pressure") }
        assertEquals(listOf("error"), statusFrames())
        await("guardrail.shutdown") { h.hasEvent("guardrail.shutdown", "memory_pressure") }
        h.host.background()
        h.host.foreground()
        Thread.sleep(800)
        assertEquals(1, backend.registers.size)

        h.host.background()
        sdk.stop()
        sdk.start()
        h.host.foreground()
        h.awaitHello(2)
        backend.sendTasks(request("r1", "sentiment", text("good")))
        assertEquals("false", h.awaitResults().single()["error"]!!.jsonPrimitive.content)
    }

    @Test fun `deaths while loading are reported, a second one blocklists the model, and a clean stop clears the phase`() {
        backend.addOnnxModel("sentiment")
        backend.addOnnxModel("crashy")
        // A batch cut off by a stop is kept and sent again by the next SDK, under the same eventId.
        fun crashes() = backend.events().filter { it["type"]!!.jsonPrimitive.content == "sdk.crash_detected" }.distinctBy { it["eventId"] }
        var stopped = 0
        val listener = object : PelroMexListener {
            override fun onShutdown(reason: String) { stopped++ }
        }
        fun stop(sdk: PelroMexSdk) {
            val before = stopped
            sdk.stop()
            await("clean stop") { stopped > before }
        }
        fun newSdkAndStop() = stop(PelroMexSdk(app, OPERATOR_KEY, backend.baseUrl, listener = listener))

        CrashGuard(app).setPhase("loading", "crashy", "1")
        newSdkAndStop()
        await("crash report") { crashes().size == 1 }
        val crash = crashes().single()
        assertEquals("crashy", crash["modelId"]!!.jsonPrimitive.content)
        assertEquals("loading", crash["data"]!!.jsonObject["phase"]!!.jsonPrimitive.content)

        CrashGuard(app).setPhase("loading", "crashy", "1")
        val sdk = h.start(listener = listener)
        assertEquals(mapOf("sentiment" to "idle", "crashy" to "error"), h.awaitHello())
        await("blocklisted") { h.hasEvent("guardrail.model_blocklisted", modelId = "crashy") && crashes().size == 2 }
        stop(sdk)

        newSdkAndStop()
        Thread.sleep(300)
        assertEquals(2, crashes().size)
    }
}
