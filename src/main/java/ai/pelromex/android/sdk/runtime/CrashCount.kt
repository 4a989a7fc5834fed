package ai.pelromex.android.sdk.runtime

import kotlinx.serialization.Serializable

/** A model's crash streak: [count] crashes since [firstAt] (epoch millis). */
@Serializable
internal data class CrashCount(val count: Int, val firstAt: Long)
