package ai.pelromex.android.sdk.ws

import ai.pelromex.android.sdk.ErrorReporter
import ai.pelromex.android.sdk.SafeLog
import ai.pelromex.android.sdk.api.model.ConnectionPolicy
import ai.pelromex.android.sdk.telemetry.ErrorCodes
import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.ws.model.HelloAckMessage
import ai.pelromex.android.sdk.ws.model.HelloMessage
import ai.pelromex.android.sdk.ws.model.PolicyUpdateMessage
import ai.pelromex.android.sdk.ws.model.ReregisterMessage
import ai.pelromex.android.sdk.ws.model.SlmConfigStatus
import ai.pelromex.android.sdk.ws.model.TaskMessage
import ai.pelromex.android.sdk.ws.model.TaskResult
import ai.pelromex.android.sdk.ws.model.TaskResultMessage

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One WebSocket session with the backend. Every frame is a JSON text message:
 *  - `{"type":"hello", deviceId, sessionKey, sdkVersion, slmConfig}` is sent on open; the server
 *    answers `{"type":"hello_ack", deviceId, sdkVersion, sessionKey, status, timestamp}`, and the
 *    client later sends the same shape to report its status;
 *  - a task batch has no `type`: `{requests, metadataRequested, sessionKey}`; the results go back
 *    as `{requests, deviceId, sessionKey}`;
 *  - `{"type":"ping", deviceId, sessionKey}` is sent every [pingIntervalProvider] seconds; the
 *    server's `{"type":"pong"}` reply, or a `{"type":"policy.update"}` push, may carry `v` and a
 *    `connection` policy ([PolicyUpdateMessage]), handed to [onPolicyUpdate];
 *  - `{"type":"control.reregister", reason, delay_jitter_ms}` ([ReregisterMessage]) asks the SDK
 *    to register again within `delay_jitter_ms`, through [onReregister].
 */
internal class PelroMexWebSocket(
    private val client: OkHttpClient,
    private val wsUrl: String,
    private val deviceId: String,
    private val sessionKey: String,
    private val slmConfigs: List<SlmConfigStatus>,
    private val errorReporter: ErrorReporter,
    private val reporter: EventReporter? = null,
    private val scope: CoroutineScope,
    private val pingIntervalProvider: () -> Long,
) {
    private var webSocket: WebSocket? = null
    var onTask: ((TaskMessage) -> Unit)? = null
    private val json = Json { ignoreUnknownKeys = true }
    private var pingJob: Job? = null

    /** A `connection` policy carried by a pong or pushed by the server; null when malformed. */
    var onPolicyUpdate: ((ConnectionPolicy?) -> Unit)? = null

    /** `control.reregister`: register again within the given jitter, in ms. */
    var onReregister: ((jitterMs: Long) -> Unit)? = null

    /** Fired after each ping is sent. */
    var onPingTick: (() -> Unit)? = null

    /**
     * Fired after the `hello_ack` handshake completes — the connection is open *and* ready to exchange
     * `task` / `task.result` messages. Distinct from the socket merely opening.
     */
    var onReady: (() -> Unit)? = null

    /**
     * Fired exactly once when the connection ends — close frame, abnormal close, or transport
     * failure. [deliberate] is true only when the SDK initiated the close ([disconnect]), so
     * consumers can tell an intentional stop from an unexpected drop.
     */
    var onClosed: ((deliberate: Boolean) -> Unit)? = null

    /**
     * Starts at 1000 so a failure with no earlier close frame is reported as 1006.
     */
    @Volatile
    private var lastCloseCode: Int = CLOSE_NORMAL

    @Volatile
    var isReady: Boolean = false
        private set

    @Volatile
    private var deliberate: Boolean = false
    private val closedNotified = AtomicBoolean(false)

    fun connect() {
        SafeLog.d(TAG, "Connecting", SafeLog.url("url", wsUrl))
        val request = Request.Builder().url(wsUrl).build()
        webSocket = client.newWebSocket(request, Listener())
    }

    fun disconnect(code: Int = CLOSE_NORMAL, reason: String = "Disconnected") {
        // Set before closing so the [onClosed] that follows reports a deliberate stop.
        deliberate = true
        isReady = false
        pingJob?.cancel()
        // Close reasons are capped at 123 UTF-8 bytes by the WebSocket protocol; 120 characters
        // stays under that for ASCII text.
        webSocket?.close(code, reason.take(120))
        webSocket = null
    }

    fun sendStatus(status: String) {
        // Status goes out only after a matching `hello_ack`, reusing the ack message shape with
        // this client's identity.
        if (!isReady) return
        val message = HelloAckMessage(
            TYPE_HELLO_ACK,
            deviceId,
            "android-0.2.0",
            sessionKey,
            status,
            System.currentTimeMillis()
        )

        send(json.encodeToString(HelloAckMessage.serializer(), message))
    }

    /**
     * Unlike [sendStatus], this does not check [isReady]; it is silently lost once [webSocket] is
     * null.
     */
    fun sendTaskResults(results: List<TaskResult>) {
        val message = TaskResultMessage(
            results,
            deviceId,
            sessionKey
        )
        send(json.encodeToString(TaskResultMessage.serializer(), message))
    }

    private fun send(text: String) {
        SafeLog.d(TAG, "Sending", SafeLog.count("chars", text.length))
        // A no-op before [connect] or after [disconnect].
        webSocket?.send(text)
    }

    /** Fires [onClosed] exactly once, for whichever of close-frame / failure arrives first. */
    private fun notifyClosed() {
        // Readiness is cleared on every call, even after the one-shot notification has already
        // fired.
        isReady = false
        pingJob?.cancel()
        // Close frames and transport failure can both arrive; the atomic flag keeps [onClosed] and
        // the WS_CLOSED event to a single firing.
        if (closedNotified.compareAndSet(false, true)) {
            reporter?.report(
                EventType.WS_CLOSED,
                code = ErrorCodes.close(lastCloseCode),
                data = buildJsonObject { put("deliberate", JsonPrimitive(deliberate)) }
            )
            onClosed?.invoke(deliberate)
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            SafeLog.d(TAG, "Connected")
            reporter?.report(EventType.WS_CONNECTED)
            val hello = HelloMessage(
                TYPE_HELLO,
                deviceId,
                sessionKey,
                "android-0.2.0",
                slmConfigs
            )
            // The `hello` carrying the session key and model configs is sent at once on open;
            // readiness waits for the matching ack.
            webSocket.send(json.encodeToString(HelloMessage.serializer(), hello))
            pingJob = scope.launch {
                while (true) {
                    delay(pingIntervalProvider() * 1000)
                    send(json.encodeToString(PingMessage.serializer(), PingMessage(TYPE_PING, deviceId, sessionKey)))
                    onPingTick?.invoke()
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            SafeLog.d(TAG, "Message", SafeLog.count("chars", text.length))
            // Text that is not JSON, or has no string-like `type`, yields a null type rather than
            // throwing.
            val messageType = runCatching {
                val root = json.parseToJsonElement(text)
                ((root as? JsonObject)?.get("type") as? JsonPrimitive)?.content
            }.getOrNull()

            // Until the handshake succeeds, every message except `hello_ack` is dropped, so no
            // task can reach [onTask] before the server has confirmed this device and session.
            if (!isReady && messageType != TYPE_HELLO_ACK) return

            if (messageType == TYPE_HELLO_ACK) {
                runCatching {
                    json.decodeFromString(HelloAckMessage.serializer(), text)
                }.onSuccess { ack ->
                    if (ack.deviceId != deviceId || ack.sessionKey != sessionKey) {
                        reporter?.report(
                            EventType.WS_HELLO_ACK,
                            "mismatch"
                        )
                        // The session key itself is not logged, only whether it matched.
                        errorReporter.reportError(
                            "Hello ack mismatch: expected deviceId=$deviceId, got deviceId=${ack.deviceId}, sessionKey match=${ack.sessionKey == sessionKey}"
                        )
                        return
                    }
                    isReady = true
                    SafeLog.d(TAG, "WebSocket ready for tasks")
                    reporter?.report(EventType.WS_HELLO_ACK, ack.status)
                    onReady?.invoke()
                }.onFailure { error ->
                    errorReporter.reportError(error.message ?: "Failed to parse hello_ack")
                }
                return
            }

            if (messageType == TYPE_PONG || messageType == TYPE_POLICY_UPDATE) {
                runCatching { json.decodeFromString(PolicyUpdateMessage.serializer(), text) }
                    .getOrNull()?.connection?.let { onPolicyUpdate?.invoke(ConnectionPolicy.parse(it)) }
                return
            }
            if (messageType == TYPE_REREGISTER) {
                runCatching { json.decodeFromString(ReregisterMessage.serializer(), text) }
                    .getOrNull()?.let { onReregister?.invoke((it.delay_jitter_ms ?: 0.0).toLong().coerceAtLeast(0L)) }
                return
            }
            // Any other message with a `type` is ignored; only untyped payloads, or ones whose
            // type could not be read, are parsed as tasks.
            if (messageType != null) return

            runCatching {
                json.decodeFromString(TaskMessage.serializer(), text)
            }.onSuccess { task ->
                if (task.sessionKey != sessionKey) {
                    SafeLog.d(TAG, "Dropping task: session key mismatch")
                    return
                }
                onTask?.invoke(task)
            }.onFailure { error ->
                errorReporter.reportError(error.message ?: "Failed to parse task message")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            SafeLog.d(TAG, "Closing", SafeLog.count("code", code), SafeLog.diag("reason", reason))
            lastCloseCode = code
            // Answering the peer's close frame lets the transport finish and reach [onClosed]; the
            // peer's code was recorded just above.
            webSocket.close(CLOSE_NORMAL, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            SafeLog.d(TAG, "Closed", SafeLog.count("code", code), SafeLog.diag("reason", reason))
            lastCloseCode = code
            notifyClosed()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A failure keeps any code already recorded from a close frame; only a still-normal
            // code becomes 1006, so a failure after a 4002 close still reports 4002.
            if (lastCloseCode == CLOSE_NORMAL) {
                lastCloseCode = CLOSE_ABNORMAL
            }
            reporter?.report(EventType.WS_ERROR, message = t.message)
            errorReporter.reportError(t.message ?: "WebSocket failure")
            notifyClosed()
        }
    }

    companion object {
        private const val TAG = "PelroMexWebSocket"
        const val CLOSE_NORMAL = 1000
        private const val CLOSE_ABNORMAL = 1006
        const val CLOSE_GUARDRAIL = 4002
        private const val TYPE_HELLO = "hello"
        private const val TYPE_HELLO_ACK = "hello_ack"
        private const val TYPE_PING = "ping"
        private const val TYPE_PONG = "pong"
        private const val TYPE_POLICY_UPDATE = "policy.update"
        private const val TYPE_REREGISTER = "control.reregister"
    }

    @Serializable
    private data class PingMessage(val type: String, val deviceId: String, val sessionKey: String)
}
