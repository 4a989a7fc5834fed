package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

// ── Cache ─────────────────────────────────────────────────────────────────────

@Serializable
internal data class CachedModel(
    val modelId:      String,
    val modelVersion: String
)
