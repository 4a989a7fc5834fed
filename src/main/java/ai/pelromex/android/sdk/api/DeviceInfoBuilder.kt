package ai.pelromex.android.sdk.api

import ai.pelromex.android.sdk.api.model.DeviceInfo
import ai.pelromex.android.sdk.runtime.ResourceGate
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/** Reads the [DeviceInfo] that register sends from the device itself. */
internal class DeviceInfoBuilder(private val context: Context) {

    fun build(): DeviceInfo {
        val memInfo = ActivityManager.MemoryInfo()
        // Without an ActivityManager, memInfo stays at its defaults: memory sizes report 0 and
        // lowMemory reports false.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memInfo)
        val resources = ResourceGate.Resources.probe(context)
        val metrics = context.resources.displayMetrics
        val config = context.resources.configuration
        // No active network gives null capabilities, which reports connection type "none".
        val caps = context.getSystemService(ConnectivityManager::class.java)?.let { cm ->
            cm.getNetworkCapabilities(cm.activeNetwork)
        }
        return DeviceInfo(
            platform = "android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            deviceType = if (config.smallestScreenWidthDp >= TABLET_MIN_DP) "tablet" else "phone",
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            cpuCores = Runtime.getRuntime().availableProcessors(),
            totalMemoryMB = (memInfo.totalMem / MB).toInt(),
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            pixelRatio = metrics.density.toDouble(),
            language = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            batteryLevel = resources.batteryLevel ?: -1.0,
            batteryCharging = resources.batteryCharging == true,
            connectionType = connectionType(caps),
            downlinkMbps = (caps?.linkDownstreamBandwidthKbps ?: 0) / 1000.0,
            availMemMB = (memInfo.availMem / MB).toInt(),
            lowMemory = memInfo.lowMemory,
            freeStorageMB = resources.usableStorageBytes?.let { (it / MB).toInt() },
        )
    }

    private fun connectionType(caps: NetworkCapabilities?): String = when {
        // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        caps == null -> "none"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    private companion object {
        const val MB = 1024L * 1024L
        const val TABLET_MIN_DP = 600
    }
}
