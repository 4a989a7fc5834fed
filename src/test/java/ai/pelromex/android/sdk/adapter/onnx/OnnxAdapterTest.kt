package ai.pelromex.android.sdk.adapter.onnx

import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.provesReadiness
import ai.pelromex.android.sdk.api.model.ModelConfig
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every kind OnnxKinds advertises, loaded through OnnxAdapterFactory with the files map ModelDownloader returns. */
@RunWith(RobolectricTestRunner::class)
class OnnxAdapterTest {
    private fun res(name: String) = File(javaClass.getResource("/models/$name")!!.toURI())

    private fun files(kind: String, config: String?) = buildMap {
        put("model", res("$kind.onnx")); put("tokenizer", res("tokenizer.json"))
        config?.let { put("config", res(it)) }
    }

    private fun load(kind: String, config: String? = null, framework: String = "onnx", files: Map<String, File> = files(kind, config)) =
        runBlocking { OnnxAdapterFactory().load(ModelConfig("m", "1", inferenceFramework = framework, inferenceKind = kind), files) }

    private fun InferenceAdapter.out(vararg pairs: Pair<String, Any>): JsonObject = use {
        runBlocking { run(buildJsonObject {
            for ((k, v) in pairs) if (v is List<*>) putJsonArray(k) { v.forEach { add(kotlinx.serialization.json.JsonPrimitive(it as String)) } } else put(k, v as String)
        })!! }
    }

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    @Test fun `sequence classification gives the label and softmax scores, labels ordered by id`() {
        val out = load("sequence_classification", "config.json").out("text" to "good movie")
        assertEquals("POSITIVE", out.str("label"))
        val scores = out["scores"]!!.jsonObject.mapValues { it.value.jsonPrimitive.double }
        assertEquals(listOf("NEGATIVE", "POSITIVE"), scores.keys.toList())
        assertEquals(1.0, scores.values.sum(), 1e-6)
        assertTrue(scores.getValue("POSITIVE") > 0.9)
    }

    @Test fun `fill mask scores the vocabulary, with numeric labels when config has no id2label`() {
        val out = load("fill_mask", "plain_config.json").out("text" to "the capital is [MASK]")
        assertEquals("8", out.str("label")) // "paris"
        assertEquals(15, out["scores"]!!.jsonObject.size)
    }

    @Test fun `token classification gives one label per token`() {
        val out = load("token_classification", "token_config.json").out("text" to "the capital is paris")
        assertEquals(listOf("O", "O", "O", "LOC"), out["tokens"]!!.jsonArray.map { it.jsonObject.str("label") })
    }

    @Test fun `text embedding is mean pooled and L2 normalised`() {
        val out = load("text_embedding").out("text" to "good movie")
        val v = out["embedding"]!!.jsonArray.map { it.jsonPrimitive.double }
        assertEquals(listOf(0.6, 0.0, 0.8), v.map { Math.round(it * 1e6) / 1e6 })
    }

    @Test fun `zero shot scores the candidates in descending order, summing to 1`() {
        val out = load("zero_shot_classification", "nli_config.json").out("text" to "good game", "candidates" to listOf("politics", "sports"))
        assertEquals(listOf("sports", "politics"), out.keys.toList())
        assertEquals(1.0, out.values.sumOf { it.jsonPrimitive.double }, 1e-5)
    }

    @Test fun `question answering gives the answer span`() {
        val out = load("question_answering").out("question" to "where", "context" to "in paris")
        assertEquals(2, out["answerStart"]!!.jsonPrimitive.int)
        assertEquals(2, out["answerEnd"]!!.jsonPrimitive.int)
    }

    @Test fun `a good sample proves readiness and an empty result fails it`() = runBlocking {
        load("sequence_classification", "config.json").use {
            assertTrue(it.runSample(buildJsonObject { put("text", "good") })!!.provesReadiness())
        }
        load("zero_shot_classification", "nli_config.json").use {
            assertFalse(it.runSample(buildJsonObject { put("text", "good game") })!!.provesReadiness())
        }
    }

    @Test fun `load refuses another framework, an unknown kind and missing files`() {
        fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)
        fails { load("sequence_classification", framework = "gguf") }
        fails { load("image_segmentation", files = files("sequence_classification", null)) }
        fails { load("sequence_classification", files = files("sequence_classification", null) - "tokenizer") }
        fails { load("sequence_classification", files = files("sequence_classification", null) - "model") }
    }

    @Test fun `softmax of large logits stays finite`() {
        val p = softmax(floatArrayOf(10_000f, 9_999f, -10_000f))
        assertTrue(p.all { it.isFinite() })
        assertTrue(abs(p.sum() - 1f) < 1e-5f)
    }
}
