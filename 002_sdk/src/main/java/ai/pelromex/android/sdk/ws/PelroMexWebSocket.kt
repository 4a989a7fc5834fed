package ai.pelromex.android.sdk.ws

import ai.pelromex.android.sdk.ErrorReporter
import ai.pelromex.android.sdk.telemetry.ErrorCodes
import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.ws.model.HelloAckMessage
import ai.pelromex.android.sdk.ws.model.HelloMessage
import ai.pelromex.android.sdk.ws.model.SlmConfigStatus
import ai.pelromex.android.sdk.ws.model.TaskMessage
import ai.pelromex.android.sdk.ws.model.TaskResult
import ai.pelromex.android.sdk.ws.model.TaskResultMessage

import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class PelroMexWebSocket(
    private val client: OkHttpClient,
    private val wsUrl: String,
    private val deviceId: String,
    private val sessionKey: String,
    private val slmConfigs: List<SlmConfigStatus>,
    private val errorReporter: ErrorReporter,
    private val reporter: EventReporter? = null
) {
    private var webSocket: WebSocket? = null
    var onTask: ((TaskMessage) -> Unit)? = null
    private val json = Json { ignoreUnknownKeys = true }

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
        Log.d(TAG, "Connecting to $wsUrl")
        val request = Request.Builder().url(wsUrl).build()
        webSocket = client.newWebSocket(request, Listener())
    }

    fun disconnect(code: Int = CLOSE_NORMAL, reason: String = "Disconnected") {
        // Set before closing so the [onClosed] that follows reports a deliberate stop.
        deliberate = true
        isReady = false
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
            "android-0.1.0",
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
        Log.d(TAG, "Sending: $text")
        // A no-op before [connect] or after [disconnect].
        webSocket?.send(text)
    }

    /** Fires [onClosed] exactly once, for whichever of close-frame / failure arrives first. */
    private fun notifyClosed() {
        // Readiness is cleared on every call, even after the one-shot notification has already
        // fired.
        isReady = false
        // Close frames and transport failure can both arrive; the atomic flag keeps [onClosed] and
        // the WS_CLOSED event to a single firing.
        if (closedNotified.compareAndSet(false, true)) {
            reporter?.report(
                EventType.WS_CLOSED,
                reason = ErrorCodes.close(lastCloseCode),
                extra = buildJsonObject { put("deliberate", JsonPrimitive(deliberate)) }
            )
            onClosed?.invoke(deliberate)
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "Connected")
            reporter?.report(EventType.WS_CONNECTED)
            val hello = HelloMessage(
                TYPE_HELLO,
                deviceId,
                sessionKey,
                "android-0.1.0",
                slmConfigs
            )
            // The `hello` carrying the session key and model configs is sent at once on open;
            // readiness waits for the matching ack.
            webSocket.send(json.encodeToString(HelloMessage.serializer(), hello))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "Message: $text")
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
                        errorReporter.reportError(
                            "Hello ack mismatch: expected deviceId=$deviceId sessionKey=$sessionKey, " +
                                "got deviceId=${ack.deviceId} sessionKey=${ack.sessionKey}"
                        )
                        return
                    }
                    isReady = true
                    Log.d(TAG, "WebSocket ready for tasks")
                    reporter?.report(EventType.WS_HELLO_ACK, ack.status)
                    onReady?.invoke()
                }.onFailure { error ->
                    errorReporter.reportError(error.message ?: "Failed to parse hello_ack")
                }
                return
            }

            // Any message with a `type` other than `hello_ack` is ignored; only untyped payloads,
            // or ones whose type could not be read, are parsed as tasks.
            if (messageType != null) return

            runCatching {
                json.decodeFromString(TaskMessage.serializer(), text)
            }.onSuccess { task ->
                if (task.sessionKey != sessionKey) {
                    Log.d(TAG, "Dropping task: session key mismatch")
                    return
                }
                onTask?.invoke(task)
            }.onFailure { error ->
                errorReporter.reportError(error.message ?: "Failed to parse task message")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Closing: $code $reason")
            lastCloseCode = code
            // Answering the peer's close frame lets the transport finish and reach [onClosed]; the
            // peer's code was recorded just above.
            webSocket.close(CLOSE_NORMAL, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Closed: $code $reason")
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
    }
}
