/*
 * STAND-IN for the PelroMex backend, which can't be had here. A small working replacement on
 * okhttp's MockWebServer, listening on 127.0.0.1 on a free port, for the tests and the example:
 *  - POST /register (x-edge-operator-key checked, 401 otherwise): a fresh session key, the device
 *    id it was sent, its own ws URL and the model configs its caller added, each `modelUrl`
 *    pointing at itself and each file's md5 computed from the file's bytes; or a refusal;
 *  - GET /models/<modelId>/<file>: the model files, each body held back [fileDelayMs];
 *  - POST /events: records the event envelopes (or fails while [eventsFail]);
 *  - GET /ws: the WebSocket of PelroMexWebSocket's KDoc: hello -> hello_ack for the same device
 *    and session, pings answered with a pong, task results, status reports recorded; its caller
 *    sends task batches, policies and `control.reregister`, or closes the socket.
 */
package ai.pelromex.stubs.backend

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubBackend(
    /** The operator key register and /events accept. */
    @Volatile var operatorKey: String,
) : Closeable {
    /** A model file: [md5] is computed from [bytes] unless the caller names another. */
    class ServedFile(val type: String, val name: String, val bytes: ByteArray, val md5: String = md5(bytes))

    private class Model(val config: JsonObject, val files: List<ServedFile>)

    private val server = MockWebServer()
    private val models = CopyOnWriteArrayList<Model>()

    /** When set, register is refused with this reason. */
    @Volatile var refusal: String? = null
    /** Sent as the register answer's `configSettings`. */
    @Volatile var configSettings: JsonObject? = null
    /** When set, the hello_ack names this session key instead of the one the hello carried. */
    @Volatile var helloAckSessionKey: String? = null
    /** While true, /events answers 500. */
    @Volatile var eventsFail = false
    /** How long each model file's body is held back. */
    @Volatile var fileDelayMs = 0L

    val registers = CopyOnWriteArrayList<JsonObject>()
    /** Register calls refused for a wrong operator key. */
    val unauthorized = CopyOnWriteArrayList<String>()
    val envelopes = CopyOnWriteArrayList<JsonObject>()
    val fileRequests = CopyOnWriteArrayList<String>()
    /** Every frame the SDK sent over any socket, in order. */
    val frames = CopyOnWriteArrayList<JsonObject>()
    val closes = CopyOnWriteArrayList<Int>()
    val sessionKeys = CopyOnWriteArrayList<String>()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var socketSessionKey: String? = null

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Assigns a model: [config] holds its modelId, modelVersion and any other config fields. */
    fun addModel(config: JsonObject, vararg files: ServedFile) {
        models += Model(config, files.toList())
    }

    /** Every event the SDK delivered, in arrival order. */
    fun events(): List<JsonObject> = envelopes.flatMap { env -> (env["events"] as JsonArray).map { it.jsonObject } }

    fun eventTypes(): List<String> = events().map { it["type"]!!.jsonPrimitive.content }

    /** Frames of one type; task results have none and are listed under "task.result". */
    fun frames(type: String): List<JsonObject> = frames.filter { typeOf(it) == type }

    /** Sends a task batch of [requests] on the open socket. */
    fun sendTasks(vararg requests: JsonObject) = send(buildJsonObject {
        put("requests", JsonArray(requests.toList()))
        put("sessionKey", socketSessionKey)
    })

    fun sendPolicy(connection: JsonObject) = send(buildJsonObject {
        put("type", "policy.update"); put("v", 1); put("connection", connection)
    })

    fun sendReregister(jitterMs: Long) = send(buildJsonObject {
        put("type", "control.reregister"); put("reason", "config_changed"); put("delay_jitter_ms", jitterMs)
    })

    fun closeSocket(code: Int = 1001, reason: String = "going away") {
        socket?.close(code, reason)
    }

    val socketOpen: Boolean get() = socket != null

    private fun send(message: JsonObject) {
        check(socket?.send(message.toString()) == true) { "no open socket" }
    }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            path == "/register" -> register(request)
            path == "/events" -> {
                if (request.getHeader(KEY_HEADER) != operatorKey || eventsFail) return MockResponse().setResponseCode(500)
                envelopes += parse(request.body)
                MockResponse()
            }
            path.startsWith("/models/") -> {
                fileRequests += path
                val (modelId, name) = path.removePrefix("/models/").split('/', limit = 2)
                val file = models.firstOrNull { it.config["modelId"]?.jsonPrimitive?.content == modelId }
                    ?.files?.firstOrNull { it.name == name }
                    ?: return MockResponse().setResponseCode(404)
                MockResponse().setBody(Buffer().write(file.bytes)).setBodyDelay(fileDelayMs, TimeUnit.MILLISECONDS)
            }
            path == "/ws" -> MockResponse().withWebSocketUpgrade(SocketListener())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun register(request: RecordedRequest): MockResponse {
        if (request.getHeader(KEY_HEADER) != operatorKey) {
            unauthorized += request.path.orEmpty()
            return MockResponse().setResponseCode(401)
        }
        val body = parse(request.body)
        registers += body
        val reason = refusal
        val answer = buildJsonObject {
            configSettings?.let { put("configSettings", it) }
            if (reason != null) {
                put("reason", reason)
                return@buildJsonObject
            }
            val sessionKey = UUID.randomUUID().toString().also { sessionKeys += it }
            put("wsUrl", server.url("/ws").toString().replaceFirst("http", "ws"))
            put("deviceId", body["deviceId"]!!)
            put("sessionKey", sessionKey)
            put("slmConfig", buildJsonArray {
                for (model in models) add(JsonObject(model.config + mapOf(
                    "modelUrl" to JsonPrimitive(server.url("/models/${model.config["modelId"]!!.jsonPrimitive.content}/").toString()),
                    "requiredFiles" to buildJsonArray {
                        for (f in model.files) add(buildJsonObject { put("type", f.type); put("name", f.name); put("md5", f.md5) })
                    },
                )))
            })
        }
        return MockResponse().setBody(answer.toString())
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.parseToJsonElement(text).jsonObject
            frames += frame
            when (typeOf(frame)) {
                "hello" -> {
                    socketSessionKey = frame["sessionKey"]!!.jsonPrimitive.content
                    webSocket.send(buildJsonObject {
                        put("type", "hello_ack")
                        put("deviceId", frame["deviceId"]!!)
                        put("sdkVersion", frame["sdkVersion"]!!)
                        put("sessionKey", helloAckSessionKey ?: socketSessionKey)
                        put("status", "ok")
                        put("timestamp", System.currentTimeMillis())
                    }.toString())
                }
                // The pong carries the connection policy of the served settings, if any.
                "ping" -> webSocket.send(buildJsonObject {
                    put("type", "pong")
                    (configSettings?.values?.firstOrNull() as? JsonObject)?.get("connection")?.let { put("connection", it) }
                }.toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closes += code
            webSocket.close(1000, null)
            if (socket === webSocket) socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (socket === webSocket) socket = null
        }
    }

    companion object {
        private const val KEY_HEADER = "x-edge-operator-key"

        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun parse(body: Buffer): JsonObject = Json.parseToJsonElement(body.readUtf8()).jsonObject

        private fun typeOf(frame: JsonObject): String =
            (frame["type"] as? JsonPrimitive)?.content ?: if ("requests" in frame) "task.result" else "unknown"
    }
}
