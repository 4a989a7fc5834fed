package ai.pelromex.android.sdk.adapter

import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.download.ModelDownloader

internal class DefaultAdapterLoader(private val downloader: ModelDownloader) : AdapterLoader {
    /**
     * Each step returns null on failure, and the download only starts once a matching factory
     * exists, so unsupported models fetch nothing.
     */
    override suspend fun lazyLoad(modelId: String, configs: Map<String, ModelConfig>): InferenceAdapter? {
        val config = configs[modelId] ?: return null
        val kind = resolveKind(config) ?: return null
        val factory = AdapterRegistry.find(kind) ?: return null
        // The download and the load throw on failure (md5 mismatch, HTTP error, unreadable file).
        return runCatching { factory.load(config, downloader.download(config)) }.getOrNull()
    }
}
