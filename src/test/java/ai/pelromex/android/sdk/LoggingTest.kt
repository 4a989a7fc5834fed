package ai.pelromex.android.sdk

import java.io.IOException
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** enableLogs: redacted debug lines through SafeLog and ZgLog. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val h = Harness()

    @After fun tearDown() = h.close()

    private fun lines() = ShadowLog.getLogs().map { "${it.tag}: ${it.msg}" }

    private fun connectCycle(enableLogs: Boolean) {
        h.backend.addOnnxModel("sentiment")
        h.start(enableLogs = enableLogs)
        h.awaitHello()
        Thread.sleep(300)
    }

    @Test fun `with enableLogs a connect cycle writes redacted debug lines`() {
        connectCycle(enableLogs = true)
        val lines = lines()
        for (expected in listOf("PelroMexSdk: Connection policy applied source=register", "ModelDownloader: Downloading",
            "PelroMexWebSocket: Connecting", "PelroMexWebSocket: WebSocket ready for tasks")) {
            assertTrue(expected, lines.any { it.startsWith(expected) })
        }
        val sessionKey = h.backend.sessionKeys.single()
        assertFalse(lines.any { OPERATOR_KEY in it || sessionKey in it })
    }

    @Test fun `without enableLogs no debug line is written`() {
        connectCycle(enableLogs = false)
        assertFalse(lines().any { it.startsWith("PelroMexSdk") || it.startsWith("ModelDownloader") || it.startsWith("PelroMexWebSocket") })
    }

    @Test fun `SafeLog fields keep ids, tokens, credentials and queries out of the clear`() {
        val uuid = UUID.randomUUID().toString()
        assertEquals("device=${Redact.MASK}", SafeLog.id("device", uuid).rendered)
        assertEquals("key=${Redact.MASK}", SafeLog.id("key", OPERATOR_KEY).rendered)
        assertEquals("model=sentiment-v2", SafeLog.id("model", "sentiment-v2").rendered)
        assertEquals("u=https://host:8443/models/a.onnx",
            SafeLog.url("u", "https://user:secret@host:8443/models/a.onnx?token=abc#part").rendered)

        val err = SafeLog.err(IOException("rejected key $OPERATOR_KEY for session $uuid at http://h/ws?sessionKey=s1")).rendered
        assertTrue(err, err.startsWith("error=IOException: rejected key "))
        for (secret in listOf(OPERATOR_KEY, uuid, "sessionKey=s1")) assertFalse(err.contains(secret))
        assertEquals("why=connection refused by peer", SafeLog.diag("why", "connection refused by peer").rendered)
        assertEquals("auth=Bearer ${Redact.MASK}", SafeLog.diag("auth", "Bearer $OPERATOR_KEY").rendered)

        assertEquals(listOf("n=-", "t=-ms", "b=-B", "f=-"),
            listOf(SafeLog.count("n", null), SafeLog.millis("t", null), SafeLog.bytes("b", null), SafeLog.flag("f", null)).map { it.rendered })
    }
}
