/*
 * Contract for building an inference adapter from a model config plus named files.
 */
package ai.pelromex.android.sdk.adapter

import ai.pelromex.android.sdk.api.model.ModelConfig
import java.io.File

interface AdapterFactory {
    val capabilities: List<Capability>
    suspend fun load(config: ModelConfig, files: Map<String, File>): InferenceAdapter?
}
