package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body sent when the SDK registers the device.
 */
@Serializable
internal data class RegisterRequest(
    /** Device identifier. */
    val deviceId: String,

    /** SDK version string. */
    val sdkVersion: String,

    /** Source environment. */
    val env: String,

    /** Models currently cached locally. */
    val cachedModels: List<CachedModel>,

    /** Basic device info. */
    val device: DeviceInfo,

    /**
     * Optional custom string parameters.
     */
    @SerialName("cust_param1") val custParam1: String? = null,
    @SerialName("cust_param2") val custParam2: String? = null,
    @SerialName("cust_param3") val custParam3: String? = null,
)
