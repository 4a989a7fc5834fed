package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.api.model.ModelFile
import ai.pelromex.android.sdk.download.ModelDownloader
import ai.pelromex.stubs.backend.StubBackend
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main job: register, download, load, connect and answer task batches, through PelroMexSdk. */
@RunWith(RobolectricTestRunner::class)
class SdkJobTest {
    private val backend = StubBackend(OPERATOR_KEY)
    private val host = TestHost()
    private var sdk: PelroMexSdk? = null

    @After fun tearDown() {
        sdk?.stop()
        host.background()
        backend.close()
    }

    private fun startSdk(customParams: Map<String, String> = emptyMap()): PelroMexSdk {
        // Built and started as in Application.onCreate; the process comes to the foreground after.
        return PelroMexSdk(host.app, OPERATOR_KEY, backend.baseUrl, customParams = customParams).also {
            sdk = it
            it.start()
            host.foreground()
        }
    }

    private fun statuses(hello: JsonObject) =
        hello["slmConfig"]!!.jsonArray.associate { it.jsonObject["modelId"]!!.jsonPrimitive.content to it.jsonObject["status"]!!.jsonPrimitive.content }

    private fun results(frame: JsonObject) = frame["requests"]!!.jsonArray.map { it.jsonObject }

    @Test fun `registers, loads the model, answers a batch in order and carries the custom params`() {
        backend.addOnnxModel("sentiment")
        val sdk = startSdk(mapOf("cust_param1" to "a", "cust_param2" to "b", "cust_param3" to "c", "other" to "x"))
        await("hello") { backend.frames("hello").isNotEmpty() && backend.socketOpen }

        val register = backend.registers.single()
        assertEquals("android", register["device"]!!.jsonObject["platform"]!!.jsonPrimitive.content)
        assertEquals(java.util.TimeZone.getDefault().id, register["device"]!!.jsonObject["timezone"]!!.jsonPrimitive.content)
        assertEquals(0, register["cachedModels"]!!.jsonArray.size)
        assertEquals(listOf("a", "b", "c"), (1..3).map { register["cust_param$it"]!!.jsonPrimitive.content })
        assertEquals(mapOf("sentiment" to "idle"), statuses(backend.frames("hello").single()))
        assertEquals(listOf("/models/sentiment/sequence_classification.onnx", "/models/sentiment/tokenizer.json",
            "/models/sentiment/config.json"), backend.fileRequests)

        backend.sendTasks(request("r1", "sentiment", text("good movie")), request("r2", "unknown", text("hi")))
        await("results") { backend.frames("task.result").isNotEmpty() }
        val (first, second) = results(backend.frames("task.result").single())
        assertEquals("r1", first["requestId"]!!.jsonPrimitive.content)
        assertEquals("POSITIVE", first["response"]!!.jsonObject["label"]!!.jsonPrimitive.content)
        assertEquals("false", first["error"]!!.jsonPrimitive.content)
        assertEquals(mapOf("cust_param1" to "a", "cust_param2" to "b", "cust_param3" to "c"),
            first["metadata"]!!.jsonObject["customParams"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content })
        assertEquals("r2", second["requestId"]!!.jsonPrimitive.content)
        assertEquals("model_not_ready", second["errorMessage"]!!.jsonPrimitive.content)

        sdk.setCustomParams(mapOf("cust_param1" to "z"))
        backend.sendTasks(request("r3", "sentiment", text("bad movie")))
        await("second results") { backend.frames("task.result").size == 2 }
        val third = results(backend.frames("task.result")[1]).single()
        assertEquals("NEGATIVE", third["response"]!!.jsonObject["label"]!!.jsonPrimitive.content)
        assertEquals("z", third["metadata"]!!.jsonObject["customParams"]!!.jsonObject["cust_param1"]!!.jsonPrimitive.content)

        sdk.clearCustomParams()
        backend.sendTasks(request("r4", "sentiment", text("good")))
        await("third results") { backend.frames("task.result").size == 3 }
        assertEquals(0, results(backend.frames("task.result")[2]).single()["metadata"]!!.jsonObject["customParams"]!!.jsonObject.size)
    }

    @Test fun `a file whose md5 does not match is deleted and its model is error, and a kind without engine is left out`() {
        backend.addOnnxModel("sentiment")
        backend.addModel(modelConfig("corrupt", "onnx", "sequence_classification", null),
            StubBackend.ServedFile("model", "model.onnx", byteArrayOf(1, 2, 3), md5 = StubBackend.md5(byteArrayOf(9))))
        backend.addModel(modelConfig("lite", "tflite", "tflite_classifier", null),
            StubBackend.ServedFile("model", "model.tflite", byteArrayOf(4)))
        startSdk()
        await("hello") { backend.frames("hello").isNotEmpty() }

        assertEquals(mapOf("sentiment" to "idle", "corrupt" to "error"), statuses(backend.frames("hello").single()))
        assertFalse(File(host.app.filesDir, "pelromex/models/corrupt/model.onnx").exists())
        await("download failure event") {
            backend.events().any { it["type"]!!.jsonPrimitive.content == "model.download_failed" &&
                it["code"]?.jsonPrimitive?.content == "md5_mismatch" && it["modelId"]!!.jsonPrimitive.content == "corrupt" }
        }
        assertFalse(backend.fileRequests.any { "lite" in it })
    }

    @Test fun `the downloader reuses a file whose md5 matches and refuses a model id that escapes its folder`() {
        val bytes = "weights".toByteArray()
        backend.addModel(modelConfig("m", "onnx", "sequence_classification", null), StubBackend.ServedFile("model", "w.bin", bytes))
        val downloader = ModelDownloader(host.app)
        val config = ModelConfig("m", "1", modelUrl = "${backend.baseUrl}/models/m/",
            requiredFiles = listOf(ModelFile("model", "w.bin", StubBackend.md5(bytes))))
        val first = downloader.download(config)
        val second = downloader.download(config)

        assertEquals(first, second)
        assertEquals(listOf("/models/m/w.bin"), backend.fileRequests)
        assertEquals(listOf("m"), downloader.getDownloadedModels().map { it.modelId })
        val escape = runCatching { downloader.download(config.copy(modelId = "../../escape")) }
        assertTrue(escape.exceptionOrNull() is IllegalArgumentException)
    }
}
