/*
 * Maintains one WebSocket session with the server. connect opens it, and the listener then sends a
 * hello with the device id, session key and model config status. The session counts as ready only
 * after a hello_ack that echoes both values. Once ready, untyped messages are decoded as task
 * batches, filtered by session key and passed to onTask, and callers reply through
 * sendTaskResults. Close and failure both lead to notifyClosed, which calls onClosed at most once
 * per instance and passes whether disconnect had been called.
 */
package ai.pelromex.android.sdk.ws

import ai.pelromex.android.sdk.ErrorReporter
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
    private val errorReporter: ErrorReporter
) {
    companion object {
        private const val TAG = "PelroMexWebSocket"
        private const val CLOSE_NORMAL = 1000
        private const val TYPE_HELLO = "hello"
        private const val TYPE_HELLO_ACK = "hello_ack"
    }

    private var webSocket: WebSocket? = null
    private val json = Json { ignoreUnknownKeys = true }
    
    var onTask: ((TaskMessage) -> Unit)? = null
    var onReady: (() -> Unit)? = null
    var onClosed: ((deliberate: Boolean) -> Unit)? = null

    /**
     * Written from listener callbacks and from disconnect, hence volatile; true only between a
     * matching hello_ack and a close, failure or disconnect.
     */
    @Volatile
    var isReady: Boolean = false
        private set
    @Volatile
    private var deliberate: Boolean = false
    private val closedNotified = AtomicBoolean(false)
    
    fun connect() {
        Log.d(TAG, "Connecting to $wsUrl")
        
        val request = Request.Builder()
            .url(wsUrl)
            .build()
        
        // newWebSocket connects asynchronously; the hello goes out only once onOpen fires.
        webSocket = client.newWebSocket(request, Listener())
    }

    fun disconnect() {
        // Set before closing so the later onClosed callback reports this as a deliberate shutdown.
        deliberate = true
        isReady = false
        webSocket?.close(CLOSE_NORMAL, "Disconnected")
        webSocket = null
    }

    fun sendTaskResults(results: List<TaskResult>) {
        val resultMessage = TaskResultMessage(results, deviceId, sessionKey)
        send(json.encodeToString(TaskResultMessage.serializer(), resultMessage))
    }

    private fun send(text: String) {
        Log.d(TAG, "Sending message (${text.length} chars)")
        // Does nothing when there is no socket, e.g. before connect or after disconnect.
        webSocket?.send(text)
    }

    private fun notifyClosed() {
        isReady = false
        // compareAndSet lets only the first caller, whether from onClosed or onFailure, invoke the
        // callback.
        if (closedNotified.compareAndSet(false, true)) {
            onClosed?.invoke(deliberate)
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "Connected")
            
            val hello = HelloMessage(
                type = TYPE_HELLO,
                deviceId = deviceId,
                sessionKey = sessionKey,
                sdkVersion = "android-0.0.1",
                slmConfigStatus = slmConfigs
            )
            
            webSocket.send(json.encodeToString(HelloMessage.serializer(), hello))
        }
        
        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "Message received (${text.length} chars)")
            
            // Only the "type" field is read first. Non-JSON text, a non-object, or a missing or
            // non-primitive type all give null, which is then handled like a task message.
            val type = runCatching {
                val obj = json.parseToJsonElement(text) as? JsonObject
                (obj?.get("type") as? JsonPrimitive)?.content
            }.getOrNull()

            // Before the handshake completes, everything except hello_ack is dropped, so early
            // tasks are lost rather than queued.
            if (!isReady && type != TYPE_HELLO_ACK) {
                return
            }

            // Types other than hello_ack and null match no branch and are ignored.
            when (type) {
                TYPE_HELLO_ACK -> {
                    runCatching { json.decodeFromString(HelloAckMessage.serializer(), text) }
                        .onSuccess { ack ->
                            if (ack.deviceId == deviceId && ack.sessionKey == sessionKey) {
                                isReady = true
                                Log.d(TAG, "WebSocket ready for tasks")
                                onReady?.invoke()
                            } else {
                                // The report includes the received device id but only whether the
                                // session key matched, not the key itself.
                                errorReporter.reportError(
                                    "Hello ack mismatch: expected deviceId=$deviceId, got deviceId=${ack.deviceId}, sessionKey match=${ack.sessionKey == sessionKey}"
                                )
                            }
                        }
                        .onFailure { e ->
                            errorReporter.reportError(e.message ?: "Failed to parse hello_ack")
                        }
                }
                // Messages without a type are task batches
                null -> {
                    runCatching { json.decodeFromString(TaskMessage.serializer(), text) }
                        .onSuccess { task ->
                            if (task.sessionKey != sessionKey) {
                                Log.d(TAG, "Dropping task: session key mismatch")
                            } else {
                                onTask?.invoke(task)
                            }
                        }
                        .onFailure { e ->
                            errorReporter.reportError(e.message ?: "Failed to parse task message")
                        }
                }
            }
        }
        
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Closing: $code $reason")
            // Answers the server's close with a normal close code; onClosed follows and triggers
            // notifyClosed.
            webSocket.close(CLOSE_NORMAL, null)
        }
        
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Closed: $code $reason")
            notifyClosed()
        }
        
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val message = t.message ?: "WebSocket failure"
            // A failure counts as a close, so onClosed still fires, with deliberate false unless
            // disconnect ran first.
            errorReporter.reportError(message)
            notifyClosed()
        }
    }
}
