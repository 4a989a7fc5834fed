package ai.pelromex.android.sdk.telemetry

/**
 * Context values attached to telemetry events.
 */
internal data class EventContext(
    val deviceId: String,
    val sessionId: String,
    val sdkVersion: String,
    val platform: String = "android",
    val edgeSdkType: String? = "android",
)
