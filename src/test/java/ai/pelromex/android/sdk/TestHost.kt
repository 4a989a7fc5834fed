package ai.pelromex.android.sdk

import ai.pelromex.stubs.backend.StubBackend
import android.app.Activity
import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

const val OPERATOR_KEY = "opk_live_9f8e7d6c5b4a39281706f5e4"

/** The host app's part, as an app's merged manifest and its Activity give it. */
class TestHost {
    private var activity: ActivityController<Activity>? = null
    val app: Application get() = RuntimeEnvironment.getApplication()

    init {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    fun foreground() {
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    fun background() {
        activity?.pause()?.stop()
        activity = null
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}

/** The stub backend, the host and one SDK built and started as in Application.onCreate. */
class Harness : java.io.Closeable {
    val backend = StubBackend(OPERATOR_KEY)
    val host = TestHost()
    var sdk: PelroMexSdk? = null

    fun start(
        operatorKey: String = OPERATOR_KEY,
        customParams: Map<String, String> = emptyMap(),
        listener: PelroMexListener? = null,
        resourcePolicy: ResourcePolicy = ResourcePolicy(),
        enableLogs: Boolean = false,
    ): PelroMexSdk = PelroMexSdk(host.app, operatorKey, backend.baseUrl, enableLogs = enableLogs,
        resourcePolicy = resourcePolicy, listener = listener, customParams = customParams).also {
        sdk = it
        it.start()
        host.foreground()
    }

    /** Waits for the [n]th hello on an open socket and returns its model statuses. */
    fun awaitHello(n: Int = 1): Map<String, String> {
        await("hello $n") { backend.frames("hello").size >= n && backend.socketOpen }
        return backend.frames("hello")[n - 1]["slmConfig"]!!.jsonArray.associate {
            it.jsonObject["modelId"]!!.jsonPrimitive.content to it.jsonObject["status"]!!.jsonPrimitive.content
        }
    }

    /** Results of the [n]th task result frame. */
    fun awaitResults(n: Int = 1): List<JsonObject> {
        await("results $n") { backend.frames("task.result").size >= n }
        return backend.frames("task.result")[n - 1]["requests"]!!.jsonArray.map { it.jsonObject }
    }

    fun hasEvent(type: String, code: String? = null, modelId: String? = null) = backend.events().any {
        it["type"]!!.jsonPrimitive.content == type && (code == null || it["code"]?.jsonPrimitive?.content == code) &&
            (modelId == null || it["modelId"]?.jsonPrimitive?.content == modelId)
    }

    override fun close() {
        sdk?.stop()
        host.background()
        backend.close()
    }
}

fun json(text: String): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(text).jsonObject

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

private fun resource(name: String): ByteArray = TestHost::class.java.getResourceAsStream("/models/$name")!!.readBytes()

/** Assigns the tiny ONNX model of [kind] (test resources) to [backend] as [modelId]. */
fun StubBackend.addOnnxModel(
    modelId: String,
    kind: String = "sequence_classification",
    sample: JsonObject? = buildJsonObject { put("text", "good movie") },
    config: String? = "config.json",
    vararg extra: Pair<String, Any>,
) {
    val files = listOfNotNull(
        StubBackend.ServedFile("model", "$kind.onnx", resource("$kind.onnx")),
        StubBackend.ServedFile("tokenizer", "tokenizer.json", resource("tokenizer.json")),
        config?.let { StubBackend.ServedFile("config", "config.json", resource(it)) },
    )
    addModel(modelConfig(modelId, "onnx", kind, sample, *extra), *files.toTypedArray())
}

fun modelConfig(modelId: String, framework: String, kind: String, sample: JsonObject?, vararg extra: Pair<String, Any>) = buildJsonObject {
    put("modelId", modelId); put("modelVersion", "1"); put("taskType", kind)
    put("inferenceFramework", framework); put("inferenceKind", kind)
    sample?.let { put("sample", it) }
    for ((k, v) in extra) when (v) { is Number -> put(k, v); else -> put(k, v.toString()) }
}

fun request(id: String, modelId: String, input: JsonObject) = buildJsonObject {
    put("requestId", id); put("modelId", modelId); put("modelVersion", "1"); put("input", input)
}

fun text(value: String) = buildJsonObject { put("text", value) }
