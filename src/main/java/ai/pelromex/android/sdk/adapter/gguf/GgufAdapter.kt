/*
 * Turns a JSON request into a text-generation call on a LlamaRuntime and wraps the generated text
 * back into JSON. run reads the prompt and token limit, then calls the blocking runtime on the IO
 * dispatcher. runSample calls run, times it, and reports success only when non-empty text comes
 * back. close releases the runtime.
 */
package ai.pelromex.android.sdk.adapter.gguf

import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.SampleResult
import ai.pelromex.android.sdk.api.model.ModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Adapter for GGUF decoder models backed by llama.cpp.
 *
 * Request body:
 *   { "text": "...", "maxNewTokens": 128 }
 *
 * Response body:
 *   { "text": "..." }
 */
class GgufAdapter(
    override val config: ModelConfig,
    private val runtime: LlamaRuntime,
) : InferenceAdapter {

    override suspend fun run(input: JsonObject): JsonObject {
        // A missing, non-primitive or JSON-null "text" value becomes an empty prompt rather than
        // an error.
        val prompt = (input["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // The limit falls back from the request to config.maxTokens and then to 128; a non-integer
        // value such as "12.5" counts as absent.
        val maxNewTokens = (input["maxNewTokens"] as? JsonPrimitive)?.intOrNull
            ?: config.maxTokens
            ?: DEFAULT_MAX_NEW_TOKENS

        val output = withContext(Dispatchers.IO) { runtime.generate(prompt, maxNewTokens) }
        return buildJsonObject { put("text", output) }
    }

    override suspend fun runSample(sample: JsonObject): SampleResult {
        val start = System.currentTimeMillis()
        // Exceptions from run become a failed SampleResult instead of propagating, and elapsed
        // time is measured for both outcomes.
        val result = runCatching { run(sample) }
        // Empty or missing output fails with a fixed message, while a thrown exception reports its
        // own message, which may be null.
        return result.fold(
            onSuccess = { out ->
                val text = (out["text"] as? JsonPrimitive)?.contentOrNull
                val ok = !text.isNullOrEmpty()
                SampleResult(ok, System.currentTimeMillis() - start, !ok, if (ok) null else "empty sample result")
            },
            onFailure = { e -> SampleResult(false, System.currentTimeMillis() - start, true, e.message) },
        )
    }

    override fun close() = runtime.close()

    companion object {
        private const val DEFAULT_MAX_NEW_TOKENS = 128
    }
}
