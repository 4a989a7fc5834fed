package ai.pelromex.android.sdk.api.model

import ai.pelromex.android.sdk.json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionPolicyTest {
    private fun policy(text: String) = ConnectionPolicy.parse(json(text))!!

    @Test fun `reconnect delay grows by the multiplier up to the cap, and stays flat when fixed`() {
        val default = ConnectionPolicy.DEFAULT
        // Attempts count from 0 and the delay doubles from 1 s: 1 s, 2 s, then 8 s at attempt 3.
        // Attempt 5 would be 32 s but is capped at 30 s.
        assertEquals(listOf(1_000L, 2_000L, 8_000L, 30_000L), listOf(0, 1, 3, 5).map(default::reconnectDelayMs))
        // A negative attempt gives the same delay as attempt 0.
        assertEquals(1_000L, default.reconnectDelayMs(-2))
        // With the fixed strategy the multiplier is ignored, so attempt 4 still waits the initial
        // 2 s.
        val fixed = policy("""{"reconnect":{"strategy":"fixed","initial_delay_ms":2000,"multiplier":3}}""")
        assertEquals(2_000L, fixed.reconnectDelayMs(4))
        // A served max_delay_ms of 1e9 is held to one hour, so 10^40 seconds comes out as
        // 3_600_000 ms.
        assertEquals(3_600_000L, policy("""{"reconnect":{"multiplier":10,"max_delay_ms":1e9}}""").reconnectDelayMs(40))
    }

    @Test fun `served values are clamped and absent or non-positive ones fall back to defaults`() {
        // Values below their floor are raised: ping 1 to 15 s, initial delay 10 to 250 ms,
        // multiplier 0.5 to 1.0, staleness 5 to 3600 s. Jitter 99999 is lowered to its 30 s
        // ceiling.
        val low = policy("""{"keep_alive":{"ping_interval_seconds":1},"reconnect":{"initial_delay_ms":10,"multiplier":0.5,"jitter_ms":99999},"reregister":{"max_staleness_seconds":5}}""")
        assertEquals(15L, low.pingIntervalSeconds())
        assertEquals(250L, low.initialDelayMs())
        assertEquals(1.0, low.multiplier(), 0.0)
        assertEquals(30_000L, low.jitterMs())
        assertEquals(3_600L, low.maxStalenessSeconds())
        // Zero counts as absent, so the defaults apply: a 30 s ping and 500 ms jitter.
        val zero = policy("""{"keep_alive":{"ping_interval_seconds":0},"reconnect":{"jitter_ms":0}}""")
        assertEquals(30L, zero.pingIntervalSeconds())
        assertEquals(500L, zero.jitterMs())
        assertEquals(120L, policy("""{"keep_alive":{"ping_interval_seconds":900}}""").pingIntervalSeconds())
        // A policy that is not an object, or has a field of the wrong type, parses to null as a
        // whole.
        assertNull(ConnectionPolicy.parse(JsonPrimitive("fast")))
        assertNull(ConnectionPolicy.parse(json("""{"reconnect":{"initial_delay_ms":"soon"}}""")))
    }

    @Test fun `refusal retry prefers the policy, then the device timeout, then ten minutes`() {
        // Thirty seconds is raised to the 60 s minimum. With no policy value the device timeout
        // (5.0 s) is used, and with neither the result is ten minutes.
        assertEquals(60_000L, policy("""{"reregister":{"on_refusal_retry_seconds":30}}""").onRefusalRetryMs(5.0))
        assertEquals(5_000L, ConnectionPolicy.DEFAULT.onRefusalRetryMs(5.0))
        assertEquals(600_000L, policy("""{"reregister":{"on_refusal_retry_seconds":0}}""").onRefusalRetryMs(null))
    }

    @Test fun `auth failure policy is stop unless retry_slow`() {
        assertEquals("retry_slow", policy("""{"reregister":{"on_auth_failure":"retry_slow"}}""").onAuthFailure())
        // Any value other than retry_slow, including an unknown one, falls back to stop.
        assertEquals("stop", policy("""{"reregister":{"on_auth_failure":"retry_fast"}}""").onAuthFailure())
        assertEquals("stop", ConnectionPolicy.DEFAULT.onAuthFailure())
    }

    @Test fun `registration settings come from the first config and a malformed one is ignored`() {
        val settings = RegistrationSettings.fromConfigSettings(json(
            """{"a":{"device_timeout_interval_seconds":7,"connection":{"keep_alive":{"ping_interval_seconds":60}}},"b":{"device_timeout_interval_seconds":9}}"""))!!
        assertEquals(7.0, settings.device_timeout_interval_seconds!!, 0.0)
        assertEquals(60L, settings.connectionPolicy()!!.pingIntervalSeconds())
        assertNull(RegistrationSettings.fromConfigSettings(json("""{"a":{"device_timeout_interval_seconds":"soon"},"b":{}}""")))
        assertNull(RegistrationSettings.fromConfigSettings(null))
    }
}
