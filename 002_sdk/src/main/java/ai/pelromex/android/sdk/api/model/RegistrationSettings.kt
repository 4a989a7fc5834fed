package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Optional settings delivered with a device registration: timeouts and a guardrails sub-object.
 */
@Serializable
internal data class RegistrationSettings(
    val websocket_timeout_seconds: Double? = null,
    val device_timeout_interval_seconds: Double? = null,
    val guardrails: GuardrailConfig? = null,
) {
    companion object {
        /**
         * Unknown keys are skipped so new server fields don't fail decoding.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Decodes the first value of [configSettings] as settings; null when absent or not decodable. */
        fun fromConfigSettings(configSettings: JsonObject?): RegistrationSettings? {
            // Only the first entry's value is read, whatever its key; further entries are ignored,
            // and an empty or null object yields null.
            val node = configSettings?.values?.firstOrNull() ?: return null
            // Any decode failure becomes null instead of throwing.
            return runCatching { json.decodeFromJsonElement<RegistrationSettings>(node) }.getOrNull()
        }
    }
}
