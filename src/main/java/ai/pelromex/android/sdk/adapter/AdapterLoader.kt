/*
 * Contract for resolving a model id to a loaded adapter, or null.
 */
package ai.pelromex.android.sdk.adapter

import ai.pelromex.android.sdk.api.model.ModelConfig

interface AdapterLoader {
    suspend fun lazyLoad(modelId: String, configs: Map<String, ModelConfig>): InferenceAdapter?
}
