package ai.pelromex.android.sdk.runtime

import kotlinx.serialization.Serializable

/** A blocklisted `(modelId, modelVersion)` — skipped until [until] (epoch millis). */
@Serializable
internal data class BlockEntry(val until: Long)
