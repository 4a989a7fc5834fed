/*
 * Serializable payload carrying device identity, SDK version, environment, cached models and
 * device details.
 */
package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as field keys unless configured otherwise.
 */
@Serializable
internal data class RegisterRequest(
    val deviceId: String,
    val sdkVersion: String,
    val env: String,
    val cachedModels: List<CachedModel>,
    val device: DeviceInfo,
)
