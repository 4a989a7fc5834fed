/*
 * Serializable record of one model file: its type, name and md5 strings.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ModelFile(
    val type: String,
    val name: String,
    val md5: String
)
