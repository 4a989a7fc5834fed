package ai.pelromex.android.sdk.api

import ai.pelromex.android.sdk.api.model.CachedModel
import ai.pelromex.android.sdk.api.model.RegisterRequest
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroMexApiTest {
    /**
     * Binding to port 0 lets the OS pick a free port. The server starts at construction, so
     * server.url is valid when api is built on the next line.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * server.url("/") ends in a slash, which is trimmed; the test expects the request path to be
     * exactly "/register".
     */
    private val api = PelroMexApi.create(server.url("/").toString().trimEnd('/'), "opk_test_key")

    @After fun tearDown() = server.shutdown()

    private fun request() = RegisterRequest(
        deviceId = "device-1", sdkVersion = "android-0.2.0", env = "test",
        cachedModels = listOf(CachedModel("m1", "1")),
        device = DeviceInfoBuilder(RuntimeEnvironment.getApplication()).build(),
        custParam1 = "blue",
    )

    @Test fun `register sends the operator key and the wire keys, and decodes the good configs`() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"wsUrl":"ws://127.0.0.1/ws","deviceId":"device-1","sessionKey":"s","slmConfig":[
              {"modelId":"good","modelVersion":"1"},{"modelVersion":"no id"},{"modelId":"good2","modelVersion":"2"}]}"""))
        val response = api.register(request())
        val sent = server.takeRequest()
        assertEquals("/register", sent.path)
        assertEquals("opk_test_key", sent.getHeader("x-edge-operator-key"))
        val body = Json.parseToJsonElement(sent.body.readUtf8()).jsonObject
        // The Kotlin property custParam1 goes on the wire as the snake_case key cust_param1.
        for (key in listOf("deviceId", "sdkVersion", "cachedModels", "device", "cust_param1")) assertTrue(key, key in body)
        assertEquals("blue", body["cust_param1"]!!.jsonPrimitive.content)
        assertEquals("android", body["device"]!!.jsonObject["platform"]!!.jsonPrimitive.content)
        assertEquals(listOf("good", "good2"), response.slmConfig.map { it.modelId })
    }

    @Test fun `a 401 answer raises ApiHttpException with its status`() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401))
        try {
            api.register(request())
            fail("expected ApiHttpException")
        } catch (e: ApiHttpException) {
            assertEquals(401, e.status)
        }
    }
}
