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
    private val h = Harness()
    private val backend = h.backend

    @After fun tearDown() = h.close()

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
    private fun JsonObject.customParams() = this["metadata"]!!.jsonObject["customParams"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test fun `registers, loads the model, answers a batch in order and carries the custom params`() {
        backend.addOnnxModel("sentiment")
        val sdk = h.start(customParams = mapOf("cust_param1" to "a", "cust_param2" to "b", "cust_param3" to "c", "other" to "x"))
        assertEquals(mapOf("sentiment" to "idle"), h.awaitHello())

        val register = backend.registers.single()
        assertEquals("android", register["device"]!!.jsonObject.str("platform"))
        assertEquals(java.util.TimeZone.getDefault().id, register["device"]!!.jsonObject.str("timezone"))
        assertEquals(0, register["cachedModels"]!!.jsonArray.size)
        assertEquals(listOf("a", "b", "c"), (1..3).map { register.str("cust_param$it") })
        assertEquals(listOf("/models/sentiment/sequence_classification.onnx", "/models/sentiment/tokenizer.json",
            "/models/sentiment/config.json"), backend.fileRequests)

        backend.sendTasks(request("r1", "sentiment", text("good movie")), request("r2", "unknown", text("hi")))
        val (first, second) = h.awaitResults()
        assertEquals("r1", first.str("requestId"))
        assertEquals("POSITIVE", first["response"]!!.jsonObject.str("label"))
        assertEquals("false", first.str("error"))
        assertEquals(mapOf("cust_param1" to "a", "cust_param2" to "b", "cust_param3" to "c"), first.customParams())
        assertEquals("r2", second.str("requestId"))
        assertEquals("model_not_ready", second.str("errorMessage"))

        sdk.setCustomParams(mapOf("cust_param1" to "z"))
        backend.sendTasks(request("r3", "sentiment", text("bad movie")))
        val third = h.awaitResults(2).single()
        assertEquals("NEGATIVE", third["response"]!!.jsonObject.str("label"))
        assertEquals(mapOf("cust_param1" to "z"), third.customParams())

        sdk.clearCustomParams()
        backend.sendTasks(request("r4", "sentiment", text("good")))
        assertEquals(emptyMap<String, String>(), h.awaitResults(3).single().customParams())
    }

    @Test fun `a file whose md5 does not match is deleted, its model is error and not ready for tasks, and a kind without engine is left out`() {
        backend.addOnnxModel("sentiment")
        backend.addModel(modelConfig("corrupt", "onnx", "sequence_classification", null),
            StubBackend.ServedFile("model", "model.onnx", byteArrayOf(1, 2, 3), md5 = StubBackend.md5(byteArrayOf(9))))
        backend.addModel(modelConfig("lite", "tflite", "tflite_classifier", null),
            StubBackend.ServedFile("model", "model.tflite", byteArrayOf(4)))
        h.start()

        assertEquals(mapOf("sentiment" to "idle", "corrupt" to "error"), h.awaitHello())
        assertFalse(File(h.host.app.filesDir, "pelromex/models/corrupt/model.onnx").exists())
        await("download failure event") { h.hasEvent("model.download_failed", "md5_mismatch", "corrupt") }
        assertFalse(backend.fileRequests.any { "lite" in it })

        // The router's lazy load of the failed model yields null, so the rest of the batch is still answered.
        backend.sendTasks(request("g1", "sentiment", text("good")), request("g2", "corrupt", text("x")))
        val results = h.awaitResults()
        val (good, failed) = results
        assertEquals(listOf("g1", "g2"), results.map { it.str("requestId") })
        assertEquals("POSITIVE", good["response"]!!.jsonObject.str("label"))
        assertEquals("model_not_ready", failed.str("errorMessage"))
    }

    @Test fun `the downloader reuses a file whose md5 matches and refuses a model id that escapes its folder`() {
        val bytes = "weights".toByteArray()
        backend.addModel(modelConfig("m", "onnx", "sequence_classification", null), StubBackend.ServedFile("model", "w.bin", bytes))
        val downloader = ModelDownloader(h.host.app)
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
