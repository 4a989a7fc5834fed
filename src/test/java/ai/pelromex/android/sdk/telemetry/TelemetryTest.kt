package ai.pelromex.android.sdk.telemetry

import ai.pelromex.android.sdk.Harness
import ai.pelromex.android.sdk.OPERATOR_KEY
import ai.pelromex.android.sdk.addOnnxModel
import ai.pelromex.android.sdk.await
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lifecycle events reaching the stub backend's /events. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val h = Harness()
    private val backend = h.backend

    @After fun tearDown() = h.close()

    /** The reporter as PelroMexSdk builds it. */
    private fun reporter(enabled: Boolean = true, clock: () -> Long = System::currentTimeMillis) = EventReporter(
        context = EventContext("device-1", "session-1", "android-0.2.0"),
        transport = HttpEventTransport(backend.baseUrl, OPERATOR_KEY, OkHttpClient()),
        storage = PrefsEventStorage(h.host.app),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        enabled = enabled, clock = clock,
    )

    private fun types() = backend.eventTypes()

    @Test fun `a connect cycle's events arrive in order, in envelopes that name the device, session and session key`() {
        backend.addOnnxModel("sentiment")
        h.start()
        h.awaitHello()
        // awaitHello can return before onReady reports sdk.init_succeeded, which follows the
        // hello_ack.
        Thread.sleep(500) // onReady reports sdk.init_succeeded right after the hello_ack
        h.host.background()
        // Waiting for host.background, reported after the cycle, gives the earlier events time to
        // arrive.
        await("events") { "host.background" in types() }

        val expected = listOf("sdk.init_started", "register.started", "register.succeeded", "model.assigned",
            "model.download_started", "model.download_succeeded", "model.load_started", "model.load_succeeded",
            "model.sample_succeeded", "ws.connect_started", "ws.connected", "ws.hello_ack", "sdk.init_succeeded")
        // Other events may be interleaved; only the relative order of the listed types is checked.
        assertEquals(expected, types().filter { it in expected })
        val envelope = backend.envelopes.first()
        assertEquals("android-0.2.0", envelope["sdkVersion"]!!.jsonPrimitive.content)
        assertEquals("android", envelope["platform"]!!.jsonPrimitive.content)
        // The envelope's deviceId must equal the one sent in the register body.
        assertEquals(backend.registers.single()["deviceId"], envelope["deviceId"])
        assertEquals(backend.sessionKeys.single(), envelope["sessionKey"]!!.jsonPrimitive.content)
        assertTrue(envelope["sessionId"]!!.jsonPrimitive.content.isNotEmpty())
    }

    @Test fun `an error-severity event is sent at once and a flush sends at most 20 events`() {
        val reporter = reporter()
        // An error-severity event is posted at once, alone, giving the first envelope of one
        // event.
        reporter.report(EventType.MODEL_LOAD_FAILED, "init_error")
        await("error event", timeoutMs = 3_000) { types() == listOf("model.load_failed") }
        // Of 25 info events, a full batch of 20 is posted on its own and the other 5 wait for
        // flush, giving sizes 1, 20, 5.
        repeat(25) { reporter.report(EventType.MODEL_CACHE_HIT, "c$it") }
        await("full batch", timeoutMs = 3_000) { backend.envelopes.size == 2 }
        reporter.flush()
        await("rest") { backend.envelopes.size == 3 }
        assertEquals(listOf(1, 20, 5), backend.envelopes.map { (it["events"] as JsonArray).size })
    }

    @Test fun `repeats within 30 s fold into one event and past 200 events one capped shutdown is sent`() = runBlocking {
        var now = 1_000_000L
        val reporter = reporter(clock = { now })
        // Three identical events within 30 s fold into one with data.repeat = 3. Exactly 30 s
        // later a new event starts, and that single one has null data.
        repeat(3) { reporter.report(EventType.MODEL_EVICTED, "memory_pressure") }
        now += 30_000
        reporter.report(EventType.MODEL_EVICTED, "memory_pressure")
        reporter.flushBeforeStop()
        val evicted = backend.events()
        assertEquals(2, evicted.size)
        assertEquals(3, evicted[0]["data"]!!.jsonObject["repeat"]!!.jsonPrimitive.int)
        assertEquals(JsonNull, evicted[1]["data"])

        // Two events have already been sent, so only 198 of these 210 fit under the cap of 200.
        // After them comes one sdk.shutdown with capped = true.
        repeat(210) { reporter.report(EventType.MODEL_CACHE_HIT, "c$it") }
        reporter.flushBeforeStop()
        // The first 2 events, then 198 more up to the cap of 200, then the capped shutdown.
        await("capped") { backend.events().size == 201 }
        Thread.sleep(300)
        val events = backend.events()
        assertEquals(201, events.size)
        val shutdown = events.single { it["type"]!!.jsonPrimitive.content == "sdk.shutdown" }
        assertEquals("true", shutdown["data"]!!.jsonObject["capped"]!!.jsonPrimitive.content)
        val hits = events.filter { it["type"]!!.jsonPrimitive.content == "model.cache_hit" }.map { it["code"]!!.jsonPrimitive.content }
        assertEquals((0 until 198).map { "c$it" }.toSet(), hits.toSet())
    }

    @Test fun `undelivered events are kept, the next reporter's final drain sends them all first, and disabled telemetry posts nothing`() = runBlocking {
        // While /events answers 500, nothing is recorded and the 26 events stay in
        // PrefsEventStorage. The next reporter on the same app sends them before its own.
        backend.eventsFail = true
        val first = reporter()
        repeat(25) { first.report(EventType.MODEL_CACHE_HIT, "c$it") }
        first.report(EventType.REGISTER_FAILED, "http_500")
        Thread.sleep(500)
        backend.eventsFail = false
        assertTrue(backend.envelopes.isEmpty())

        val next = reporter()
        next.flushBeforeStop()
        assertEquals(26, types().size)
        next.report(EventType.REGISTER_SUCCEEDED)
        next.flushBeforeStop()
        assertEquals("register.succeeded", types().last())

        // A disabled reporter posts nothing, so the count stays at 27.
        val off = reporter(enabled = false)
        off.report(EventType.SDK_INIT_FAILED, "x")
        off.flushBeforeStop()
        Thread.sleep(300)
        assertEquals(27, types().size)
    }

    @Test fun `an event's message is redacted and cut to 256 characters`() = runBlocking {
        val sessionKey = UUID.randomUUID().toString()
        val reporter = reporter()
        // The message carries the operator key, a session key and URL query secrets, and is over
        // 400 characters. All secrets must be gone and it is cut to exactly 256.
        reporter.report(EventType.WS_CLOSED, "close_1006",
            "key $OPERATOR_KEY session $sessionKey at ${backend.baseUrl}/ws?sessionKey=abc&sig=xyz " + "x".repeat(400))
        reporter.flushBeforeStop()
        val message = backend.events().single()["message"]!!.jsonPrimitive.content
        for (secret in listOf(OPERATOR_KEY, sessionKey, "sessionKey=abc", "sig=xyz")) assertFalse(secret, secret in message)
        assertTrue(message.startsWith("key "))
        assertEquals(256, message.length)
    }

    @Test fun `hello_ack severity depends on its code`() {
        // hello_ack is INFO for ok, idle, ready or no code, and ERROR for mismatch. WS_CLOSED is
        // WARNING whatever its code.
        for (code in listOf("ok", "idle", "ready", null)) assertEquals(EventSeverity.INFO, EventType.severityFor(EventType.WS_HELLO_ACK, code))
        assertEquals(EventSeverity.ERROR, EventType.severityFor(EventType.WS_HELLO_ACK, "mismatch"))
        assertEquals(EventSeverity.WARNING, EventType.severityFor(EventType.WS_CLOSED, "ok"))
    }
}
