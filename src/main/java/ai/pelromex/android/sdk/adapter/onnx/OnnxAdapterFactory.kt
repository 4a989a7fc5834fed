package ai.pelromex.android.sdk.adapter.onnx

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.pelromex.android.sdk.adapter.AdapterFactory
import ai.pelromex.android.sdk.adapter.Capability
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.api.model.ModelFileType

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loads a model as an [OnnxAdapter]: builds the [HuggingFaceTokenizer] from the
 * downloaded `tokenizer.json` and an ONNX Runtime [OrtSession] over the `.onnx`
 * weights, then wraps them with any label set from the downloaded config file.
 */
class OnnxAdapterFactory : AdapterFactory {
    override val capabilities: List<Capability> = OnnxKinds.ALL.map { Capability(it) }

    override suspend fun load(config: ModelConfig, files: Map<String, File>): InferenceAdapter {
        require(config.inferenceFramework.equals(FRAMEWORK_ONNX, ignoreCase = true)) {
            "OnnxAdapterFactory cannot load framework '${config.inferenceFramework}'"
        }
        // Kind is trimmed and lowercased, so " Fill_Mask " matches FILL_MASK; a null kind fails
        // before any file is touched.
        val kind = (config.inferenceKind ?: error("Missing inferenceKind for ${config.modelId}"))
            .trim().lowercase()
        require(kind in OnnxKinds.ALL) { "OnnxAdapterFactory has no implementation for kind '$kind'" }

        // An explicit "model" entry wins; otherwise the first .onnx file in map iteration order is
        // taken.
        val model = files[ModelFileType.MODEL]
            ?: files.values.firstOrNull { it.extension.equals("onnx", ignoreCase = true) }
            ?: error("No .onnx model file downloaded for ${config.modelId}")
        // Same fallback rule as the model: the "tokenizer" key first, then any file named
        // tokenizer.json.
        val tokenizerFile = files[ModelFileType.TOKENIZER]
            ?: files.values.firstOrNull { it.name.equals("tokenizer.json", ignoreCase = true) }
            ?: error("No tokenizer.json downloaded for ${config.modelId}")

        // Tokenizer and labels are built before the session, so a bad tokenizer file fails without
        // creating a session.
        val tokenizer = HuggingFaceTokenizer.newInstance(tokenizerFile.toPath())
        val labels = loadLabels(files[ModelFileType.CONFIG])
        val env = OrtEnvironment.getEnvironment()
        // The options are closed once the session exists, and the tokenizer if the session fails.
        val session = OrtSession.SessionOptions().use { options ->
            runCatching { env.createSession(model.absolutePath, options) }.onFailure { tokenizer.close() }.getOrThrow()
        }
        return OnnxAdapter(config, kind, env, session, tokenizer, labels)
    }

    /** Read `id2label` (a string map) from the config file as a list ordered by id, if present. */
    private fun loadLabels(configFile: File?): List<String>? {
        // A missing config file means no labels, not an error.
        if (configFile == null || !configFile.exists()) return null
        // Any parse failure, including a non-numeric id key, yields null labels instead of failing
        // the load.
        return runCatching {
            val root = Json.parseToJsonElement(configFile.readText()).jsonObject
            val id2label = root["id2label"] as? JsonObject ?: return null
            // Keys are sorted as integers so "10" follows "9"; {"1":"POS","0":"NEG"} gives [NEG,
            // POS].
            id2label.entries
                .sortedBy { it.key.toInt() }
                .map { it.value.jsonPrimitive.content }
        }.getOrNull()
    }

    companion object {
        private const val FRAMEWORK_ONNX = "onnx"
    }
}
