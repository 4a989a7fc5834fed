/*
 * Models the decoded JSON reply to a device registration, reporting whether the server declined it
 * and parsing optional settings only when asked.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so a reply that omits keys still decodes, and a missing slmConfig
 * becomes an empty list.
 */
@Serializable
internal data class RegisterResponse(
    val wsUrl: String? = null,
    val deviceId: String? = null,
    val sessionKey: String? = null,
    @Serializable(with = ModelConfigListSerializer::class)
    val slmConfig: List<ModelConfig> = emptyList(),
    val reason: String? = null,
    val configSettings: JsonObject? = null
) {
    /**
     * Explicit decline = [reason] non-null, or [wsUrl] blank / missing.
     */
    val refusalReason: String?
        get() = reason
            ?: if (wsUrl.isNullOrBlank()) "register_refused" else null

    /**
     * Runs RegistrationSettings.fromConfigSettings on every call; the result is not cached.
     */
    fun registrationSettings(): RegistrationSettings? =
        RegistrationSettings.fromConfigSettings(configSettings)
}
