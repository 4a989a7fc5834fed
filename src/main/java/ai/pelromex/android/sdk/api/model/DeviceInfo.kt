package ai.pelromex.android.sdk.api.model

import kotlinx.serialization.Serializable

/**
 * Device metadata.
 */
@Serializable
data class DeviceInfo(
    val platform: String,
    val osVersion: String,
    val deviceType: String,
    val manufacturer: String,
    val model: String,
    val cpuCores: Int,
    val totalMemoryMB: Int,
    val screenWidth: Int,
    val screenHeight: Int,
    val pixelRatio: Double,
    val language: String,
    val timezone: String,
    val batteryLevel: Double,
    val batteryCharging: Boolean,
    val connectionType: String,
    /** Downlink speed in Mbps. */
    val downlinkMbps: Double,
    val availMemMB: Int? = null,
    val lowMemory: Boolean? = null,
    val freeStorageMB: Int? = null,
)
