/*
 * Defines the catalogue of telemetry event kinds. Each kind pairs a dotted wire name of the form
 * "category.action" with a default severity. Use severityFor instead of reading severity directly
 * whenever a result code is available, because the level of a hello acknowledgement depends on
 * that code.
 */
package ai.pelromex.android.sdk.telemetry

/**
 * Constant names and wire strings are separate, so a constant can be renamed without changing its
 * wire text. Every wire string in the list differs from all the others.
 */
internal enum class EventType(
    val wire: String,
    val severity: EventSeverity,
) {
    // SDK lifecycle (7)
    SDK_INIT_STARTED("sdk.init_started", EventSeverity.INFO),
    SDK_INIT_SUCCEEDED("sdk.init_succeeded", EventSeverity.INFO),
    SDK_INIT_FAILED("sdk.init_failed", EventSeverity.ERROR),
    SDK_SHUTDOWN("sdk.shutdown", EventSeverity.INFO),
    SDK_CRASH_DETECTED("sdk.crash_detected", EventSeverity.FATAL),
    HOST_FOREGROUND("host.foreground", EventSeverity.INFO),
    HOST_BACKGROUND("host.background", EventSeverity.INFO),

    // Registration (5)
    REGISTER_STARTED("register.started", EventSeverity.INFO),
    REGISTER_SUCCEEDED("register.succeeded", EventSeverity.INFO),
    REGISTER_FAILED("register.failed", EventSeverity.ERROR),
    REGISTER_REJECTED("register.rejected", EventSeverity.WARNING),
    MODEL_ASSIGNED("model.assigned", EventSeverity.INFO),

    // Model (12)
    MODEL_CACHE_HIT("model.cache_hit", EventSeverity.INFO),
    MODEL_CACHE_INVALID("model.cache_invalid", EventSeverity.WARNING),
    MODEL_CACHE_PURGED("model.cache_purged", EventSeverity.INFO),
    MODEL_DOWNLOAD_STARTED("model.download_started", EventSeverity.INFO),
    MODEL_DOWNLOAD_SUCCEEDED("model.download_succeeded", EventSeverity.INFO),
    MODEL_DOWNLOAD_FAILED("model.download_failed", EventSeverity.ERROR),
    MODEL_LOAD_STARTED("model.load_started", EventSeverity.INFO),
    MODEL_LOAD_SUCCEEDED("model.load_succeeded", EventSeverity.INFO),
    MODEL_LOAD_FAILED("model.load_failed", EventSeverity.ERROR),
    MODEL_SAMPLE_SUCCEEDED("model.sample_succeeded", EventSeverity.INFO),
    MODEL_SAMPLE_FAILED("model.sample_failed", EventSeverity.ERROR),
    MODEL_EVICTED("model.evicted", EventSeverity.WARNING),

    // WebSocket (7)
    WS_CONNECT_STARTED("ws.connect_started", EventSeverity.INFO),
    WS_CONNECTED("ws.connected", EventSeverity.INFO),
    /**
     * Listed as INFO, but severityFor raises it to ERROR for a non-null code outside the accepted
     * set.
     */
    WS_HELLO_ACK("ws.hello_ack", EventSeverity.INFO),
    WS_CLOSED("ws.closed", EventSeverity.WARNING),
    WS_ERROR("ws.error", EventSeverity.ERROR),
    WS_RECONNECT_SCHEDULED("ws.reconnect_scheduled", EventSeverity.INFO),
    WS_INIT_FAILURE_REPORTED("ws.init_failure_reported", EventSeverity.ERROR),

    // Task execution (3)
    TASK_FAILED("task.failed", EventSeverity.ERROR),
    TASK_REJECTED("task.rejected", EventSeverity.WARNING),
    TASK_SLOW("task.slow", EventSeverity.WARNING),

    // Guardrail (5)
    GUARDRAIL_PREFLIGHT_BLOCKED("guardrail.preflight_blocked", EventSeverity.WARNING),
    GUARDRAIL_PRESSURE_WARNING("guardrail.pressure_warning", EventSeverity.WARNING),
    GUARDRAIL_DEGRADED("guardrail.degraded", EventSeverity.WARNING),
    GUARDRAIL_SHUTDOWN("guardrail.shutdown", EventSeverity.FATAL),
    GUARDRAIL_MODEL_BLOCKLISTED("guardrail.model_blocklisted", EventSeverity.WARNING),

    // WebSocket session (5)
    WS_SESSION_OPENED("ws.session_opened", EventSeverity.INFO),
    WS_SESSION_AUTHENTICATED("ws.session_authenticated", EventSeverity.INFO),
    WS_SESSION_REJECTED("ws.session_rejected", EventSeverity.WARNING),
    WS_SESSION_SUPERSEDED("ws.session_superseded", EventSeverity.INFO),
    WS_SESSION_CLOSED("ws.session_closed", EventSeverity.INFO),

    // Dispatch (4)
    DISPATCH_SENT("dispatch.sent", EventSeverity.INFO),
    DISPATCH_COMPLETED("dispatch.completed", EventSeverity.INFO),
    DISPATCH_TIMEOUT("dispatch.timeout", EventSeverity.ERROR),
    DISPATCH_FAILED_OFFLINE("dispatch.failed_offline", EventSeverity.WARNING),

    // Registry (1)
    REGISTRY_STATUS_CHANGED("registry.status_changed", EventSeverity.INFO);

    companion object {
        /**
         * Codes are compared case-sensitively, so "OK" or "Ready" is not accepted.
         */
        private val HELLO_ACK_OK_CODES = setOf("ok", "idle", "ready")

        /**
         * Returns the constant's own severity in every case but one, and the code is consulted
         * only for WS_HELLO_ACK.
         */
        fun severityFor(type: EventType, code: String?): EventSeverity {
            // A null code keeps the default, so severityFor(WS_HELLO_ACK, null) and
            // severityFor(WS_HELLO_ACK, "idle") give INFO, while severityFor(WS_HELLO_ACK, "busy")
            // gives ERROR. severityFor(WS_ERROR, "ok") still gives ERROR, because other types
            // ignore the code.
            if (type == WS_HELLO_ACK && code != null && code !in HELLO_ACK_OK_CODES) {
                return EventSeverity.ERROR
            }
            return type.severity
        }
    }
}
