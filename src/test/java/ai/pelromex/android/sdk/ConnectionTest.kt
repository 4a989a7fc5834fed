package ai.pelromex.android.sdk

import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The socket session, reconnects and policy, the host lifecycle and stop(), through PelroMexSdk. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val h = Harness()
    private val backend = h.backend

    /**
     * Every test starts with the sentiment model served.
     */
    init {
        backend.addOnnxModel("sentiment")
    }

    @After fun tearDown() = h.close()

    private fun serve(connection: String, deviceTimeoutSeconds: Double? = null) {
        // A null timeout is interpolated as the JSON literal null, so the field is present but
        // empty.
        backend.configSettings = json("""{"cfg-1":{"device_timeout_interval_seconds":$deviceTimeoutSeconds,"connection":$connection}}""")
    }

    /**
     * The !! fails the test if a reconnect event lacks type or durationMs.
     */
    private fun reconnectDelays() = backend.events().filter { it["type"]!!.jsonPrimitive.content == "ws.reconnect_scheduled" }
        .map { it["durationMs"]!!.jsonPrimitive.long }

    @Test fun `a hello_ack for another session key leaves the socket not ready`() {
        backend.helloAckSessionKey = "another-session"
        h.start()
        h.awaitHello()
        backend.sendTasks(request("r1", "sentiment", text("good")))
        // The negative check needs a wait: no task result may appear within one second.
        Thread.sleep(1_000)
        assertEquals(0, backend.frames("task.result").size)
    }

    @Test fun `an unexpected close reconnects after the policy's delay and registers again`() {
        // A 1 ms jitter keeps the scheduled delay within 400 to 401 ms.
        serve("""{"reconnect":{"initial_delay_ms":400,"jitter_ms":1}}""")
        h.start()
        h.awaitHello()
        val closedAt = System.currentTimeMillis()
        backend.closeSocket(1001, "restart")
        h.awaitHello(2)
        assertTrue(System.currentTimeMillis() - closedAt >= 400)
        assertEquals(2, backend.registers.size)
        h.host.background()
        await("reconnect event") { reconnectDelays().isNotEmpty() }
        // Exactly one reconnect was scheduled, for the single unexpected close.
        assertTrue(reconnectDelays().single() in 400L..401L)
    }

    @Test fun `background closes the socket without reconnecting and foreground connects again with the models kept`() {
        h.start()
        h.awaitHello()
        h.host.background()
        await("close") { 1000 in backend.closes }
        // This waits long enough that a reconnect, had one been scheduled, would have registered.
        Thread.sleep(800)
        assertEquals(1, backend.registers.size)
        await("host.background event") { h.hasEvent("host.background") }

        h.host.foreground()
        assertEquals(mapOf("sentiment" to "idle"), h.awaitHello(2))
        assertEquals(2, backend.registers.size)
        assertEquals(3, backend.fileRequests.size)
        backend.sendTasks(request("r1", "sentiment", text("good")))
        assertEquals("false", h.awaitResults().single()["error"]!!.jsonPrimitive.content)
    }

    @Test fun `a background during the model loads ends them, and foreground loads every model again`() {
        backend.addOnnxModel("second")
        // Slow file responses keep the downloads in flight when background is called.
        backend.fileDelayMs = 300
        h.start()
        await("second's download") { backend.fileRequests.any { "/second/" in it } }
        h.host.background()
        h.host.foreground()
        assertEquals(mapOf("sentiment" to "idle", "second" to "idle"), h.awaitHello())
    }

    @Test fun `a refused register opens no socket and registers again after the served device timeout`() {
        backend.refusal = "maintenance"
        // With a 0.3 s device timeout, the refused register is retried after about 300 ms.
        serve("""{"reconnect":{"jitter_ms":1}}""", deviceTimeoutSeconds = 0.3)
        h.start()
        await("second register") { backend.registers.size >= 2 }
        // A refused register must never open the socket.
        assertEquals(0, backend.frames("hello").size)
        backend.refusal = null
        h.awaitHello()
    }

    @Test fun `a 401 stops retrying until start() is called again`() {
        // A changed operator key on the backend makes every register answer 401.
        backend.operatorKey = "rotated"
        val sdk = h.start()
        await("first 401") { backend.unauthorized.size == 1 }
        // 1.5 s without a second 401 shows that retrying has stopped on its own.
        Thread.sleep(1_500)
        assertEquals(1, backend.unauthorized.size)
        sdk.start()
        await("second 401") { backend.unauthorized.size == 2 }
    }

    @Test fun `after a retry_slow policy a 401 is retried after the refusal backoff`() {
        serve("""{"reconnect":{"initial_delay_ms":250,"jitter_ms":1},"reregister":{"on_auth_failure":"retry_slow"}}""", deviceTimeoutSeconds = 0.3)
        h.start()
        h.awaitHello()
        backend.operatorKey = "rotated"
        backend.closeSocket()
        await("retried 401s") { backend.unauthorized.size >= 3 }
    }

    @Test fun `a pushed policy sets the next reconnect delay and control reregister registers again`() {
        serve("""{"reconnect":{"initial_delay_ms":250,"jitter_ms":1}}""")
        h.start()
        h.awaitHello()
        // This asks for a new register within a 200 ms jitter.
        backend.sendReregister(200)
        await("reregister", timeoutMs = 5_000) { backend.registers.size == 2 }
        h.awaitHello(2)

        backend.sendPolicy(json("""{"reconnect":{"initial_delay_ms":1500,"jitter_ms":1}}"""))
        // This gives the pushed policy time to arrive before the close it should govern.
        Thread.sleep(300)
        val closedAt = System.currentTimeMillis()
        backend.closeSocket()
        h.awaitHello(3)
        assertTrue(System.currentTimeMillis() - closedAt >= 1_500)
    }

    @Test fun `the socket pings every ping interval and each tick checks register staleness`() {
        serve("""{"keep_alive":{"ping_interval_seconds":1}}""")
        val sdk = h.start()
        h.awaitHello()
        // The last register is made to look a day old; the next tick re-registers within 5 s.
        PelroMexSdk::class.java.getDeclaredField("lastSuccessfulRegisterAt").apply { isAccessible = true }.setLong(sdk, 1L)
        val openedAt = System.currentTimeMillis()
        await("ping", timeoutMs = 25_000) { backend.frames("ping").isNotEmpty() }
        assertTrue(System.currentTimeMillis() - openedAt >= 14_000)
        await("stale re-register", timeoutMs = 8_000) { backend.registers.size == 2 }
    }

    @Test fun `stop() reports, closes with 1000, closes the models, tells the host and connects no more`() {
        val shutdowns = mutableListOf<String>()
        val sdk = h.start(listener = object : PelroMexListener {
            override fun onShutdown(reason: String) { shutdowns += reason }
        })
        h.awaitHello()
        sdk.stop()
        await("close 1000") { 1000 in backend.closes }
        await("sdk.shutdown event") { h.hasEvent("sdk.shutdown", "host_stop") }
        await("listener") { shutdowns == listOf("host_stop") }
        assertTrue(sdk.adapters.isEmpty())
        h.host.background()
        h.host.foreground()
        Thread.sleep(800)
        // Foreground after stop() must not register again, so the count stays at the one from
        // start.
        assertEquals(1, backend.registers.size)
    }
}
