package ai.pelromex.android.sdk.adapter.gguf

import ai.pelromex.android.sdk.Harness
import ai.pelromex.android.sdk.adapter.provesReadiness
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.await
import ai.pelromex.android.sdk.modelConfig
import ai.pelromex.android.sdk.request
import ai.pelromex.android.sdk.text
import ai.pelromex.stubs.backend.StubBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GGUF models on the stand-in native llama runtime (stubs/llama). */
@RunWith(RobolectricTestRunner::class)
class GgufTest {
    private val ggufBytes = "GGUF tiny decoder".toByteArray()

    @Test fun `a gguf model is downloaded, loaded, sampled and answers within maxNewTokens, one without the magic fails`() = Harness().use { h ->
        h.backend.addModel(modelConfig("llm", "gguf", "decoder_generation", text("hello there")),
            StubBackend.ServedFile("model", "llm.gguf", ggufBytes))
        h.backend.addModel(modelConfig("broken", "gguf", "decoder_generation", null),
            StubBackend.ServedFile("model", "broken.gguf", "not a model".toByteArray()))
        h.start()
        assertEquals(mapOf("llm" to "idle", "broken" to "error"), h.awaitHello())

        h.backend.sendTasks(request("r1", "llm", buildJsonObject { put("text", "one two three four five"); put("maxNewTokens", 3) }))
        val words = h.awaitResults().single()["response"]!!.jsonObject["text"]!!.jsonPrimitive.content.split(" ")
        assertTrue(words.isNotEmpty() && words.size <= 3)
        await("load failure event") { h.hasEvent("model.load_failed", modelId = "broken") }
    }

    private fun adapter(maxTokens: Int? = null): GgufAdapter {
        val file = File.createTempFile("model", ".gguf").apply { writeBytes(ggufBytes) }
        val config = ModelConfig("m", "1", inferenceFramework = "gguf", inferenceKind = "decoder_generation", maxTokens = maxTokens)
        return runBlocking { GgufAdapterFactory().load(config, mapOf("model" to file)) } as GgufAdapter
    }

    private fun words(n: Int) = (1..n).joinToString(" ") { "w$it" }

    @Test fun `maxNewTokens falls back to the config's maxTokens, then 128`() = runBlocking {
        adapter(maxTokens = 2).use { assertEquals("w1 w2", it.run(text(words(5)))["text"]!!.jsonPrimitive.content) }
        adapter().use { assertEquals(128, it.run(text(words(200)))["text"]!!.jsonPrimitive.content.split(" ").size) }
    }

    @Test fun `an empty generation fails the sample and a closed runtime refuses to generate`() = runBlocking {
        val adapter = adapter()
        assertFalse(adapter.runSample(text("")).provesReadiness())
        adapter.close()
        assertTrue(runCatching { adapter.run(text("hi")) }.exceptionOrNull() is IllegalStateException)
    }
}
