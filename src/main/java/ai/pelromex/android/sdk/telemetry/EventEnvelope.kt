/*
 * Bundles a list of lifecycle events with device, session, SDK and platform identifiers into one
 * serializable batch; v defaults to 1.
 */
package ai.pelromex.android.sdk.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class EventEnvelope(
    val v: Int = 1,
    val deviceId: String,
    val sessionId: String,
    val sdkVersion: String,
    val edgeSdkType: String? = null,
    val platform: String,
    val sessionKey: String? = null,
    val edgeOperatorKey: String? = null,
    val events: List<LifecycleEvent>,
)
