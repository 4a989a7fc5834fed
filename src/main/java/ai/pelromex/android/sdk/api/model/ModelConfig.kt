/*
 * Describes one model's metadata as a kotlinx.serialization data class. Only modelId and
 * modelVersion have no default, so a decoded object fills every missing key with an empty string,
 * null, a flag value or an empty file list.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * sample and usecases keep whatever JSON objects they are given, so the decoder does not check
 * what they contain.
 */
@Serializable
data class ModelConfig(
    val modelId: String,
    val modelVersion: String,
    val taskType: String = "",
    /** Engine selector. */
    val inferenceFramework: String = "",
    /** Loader selector. */
    val inferenceKind: String? = null,
    /** Preprocessing kind. */
    val modelType: String? = null,
    val modelUrl: String? = null,

    val modelRepoId: String? = null,

    val onDeviceInference: Boolean = true,
    val quantized: Boolean = false,
    val quantization: String? = null,
    val maxTokens: Int? = null,
    val sizeBytes: Long? = null,
    val modality: String? = null,

    /**
     * Files the model needs, read and written through [ModelFileListSerializer].
     */
    @Serializable(with = ModelFileListSerializer::class)
    val requiredFiles: List<ModelFile> = emptyList(),

    val sample: JsonObject? = null,
    val usecases: JsonObject? = null,
)
