/*
 * Serializable record pairing a shutdown code with its ts value.
 */
package ai.pelromex.android.sdk.runtime

import kotlinx.serialization.Serializable

/**
 * Renaming either property changes its field name in the encoded form.
 */
@Serializable
internal data class LastShutdown(val code: String, val ts: Long)
