package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Settings returned by the server.
 *
 * They may arrive nested under a map keyed by config id
 * (`{ "<configId>": { … } }`); use [fromConfigSettings] to unwrap that shape.
 */
@Serializable
internal data class RegistrationSettings(
    /** WebSocket timeout in **seconds**. */
    val websocket_timeout_seconds: Double? = null,
    /** Device timeout interval, in **seconds**. */
    val device_timeout_interval_seconds: Double? = null,
    val guardrails: GuardrailConfig? = null,
    /** Raw server `connection` overrides. Null when the server didn't push one. */
    val connection: JsonElement? = null,
) {
    /** Convenience view of [connection] as a typed policy, or null. */
    fun connectionPolicy(): ConnectionPolicy? = ConnectionPolicy.parse(connection)

    companion object {
        // Unknown server keys are ignored, so new fields don't break decoding here.
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Decodes the first value of a config-id keyed settings map; null when absent or malformed. */
        fun fromConfigSettings(configSettings: JsonObject?): RegistrationSettings? {
            // A null map yields null rather than default settings.
            if (configSettings == null) return null
            // The config-id -> settings map: take the first value's object.
            configSettings.values.firstOrNull()?.let { first ->
                runCatching { return json.decodeFromJsonElement(serializer(), first) }
            }
            // Reached when the map is empty or the first value fails to decode; the non-local
            // return inside runCatching skips this line on success. Only the first value is tried,
            // so later entries are never decoded even if the first is malformed.
            return null
        }
    }
}
