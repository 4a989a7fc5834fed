/*
 * Creates GgufAdapter instances for configs whose inferenceFramework is "gguf", ignoring case, and
 * advertises a single decoder-generation capability. load checks the framework and that a model
 * file is present, then opens the native runtime on the IO dispatcher, off the caller's thread.
 */
package ai.pelromex.android.sdk.adapter.gguf

import ai.pelromex.android.sdk.adapter.AdapterFactory
import ai.pelromex.android.sdk.adapter.Capability
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.api.model.ModelFileType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Builds [GgufAdapter] instances by loading GGUF models via llama.cpp. */
class GgufAdapterFactory : AdapterFactory {
    override val capabilities: List<Capability> = listOf(Capability(KIND_DECODER_GENERATION))

    override suspend fun load(config: ModelConfig, files: Map<String, File>): InferenceAdapter {
        // A mismatched framework throws IllegalArgumentException, and a missing MODEL entry in
        // files throws IllegalStateException.
        require(config.inferenceFramework.equals(FRAMEWORK_GGUF, ignoreCase = true)) {
            "GgufAdapterFactory cannot load framework '${config.inferenceFramework}'"
        }
        val modelFile = checkNotNull(files[ModelFileType.MODEL]) { "Missing model file for ${config.modelId}" }
        return withContext(Dispatchers.IO) { GgufAdapter(config, LlamaRuntime.open(modelFile)) }
    }

    companion object {
        const val FRAMEWORK_GGUF = "gguf"
        const val KIND_DECODER_GENERATION = "decoder_generation"
    }
}
