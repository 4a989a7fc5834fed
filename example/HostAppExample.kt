package ai.pelromex.example

import ai.pelromex.android.sdk.PelroMexSdk
import ai.pelromex.stubs.backend.StubBackend
import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The host app's part: build the SDK with the operator key and start it. */
class HostActivity : Activity() {
    lateinit var sdk: PelroMexSdk

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` makes onCreate throw when the intent has no "baseUrl" extra; the test always
        // puts one.
        sdk = PelroMexSdk(applicationContext, OPERATOR_KEY, intent.getStringExtra("baseUrl")!!)
        sdk.start()
    }
}

/**
 * The same constant goes to StubBackend and to the SDK, so both sides use one key.
 */
private const val OPERATOR_KEY = "opk_example_4b1d2c3e5f6a7b8c9d0e"

/**
 * Runs [HostActivity] under Robolectric against the stub backend serving one ONNX
 * sequence_classification model, sends one task batch of two requests and prints the result frame.
 * Run it with `mvn -B test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * `use` closes the stub backend when the test ends, including when a waitFor check throws.
     */
    @Test fun run() = StubBackend(OPERATOR_KEY).use { backend ->
        fun file(type: String, name: String) =
            StubBackend.ServedFile(type, name, javaClass.getResourceAsStream("/models/$name")!!.readBytes())
        // The "sample" input is what the SDK runs after loading; the model is kept only if that
        // sample passes.
        backend.addModel(buildJsonObject {
            put("modelId", "sentiment"); put("modelVersion", "1")
            put("inferenceFramework", "onnx"); put("inferenceKind", "sequence_classification")
            put("sample", buildJsonObject { put("text", "good movie") })
        }, file("model", "sequence_classification.onnx"), file("tokenizer", "tokenizer.json"), file("config", "config.json"))

        // What the app's merged manifest does at process start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val intent = android.content.Intent().putExtra("baseUrl", backend.baseUrl)
        // setup() drives create, start and resume, so onCreate builds the SDK and calls start()
        // here.
        val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup()

        // The SDK loads models before it opens the socket, so this wait also covers download and
        // load. single() throws unless exactly one hello frame arrived.
        waitFor { backend.socketOpen && backend.frames("hello").isNotEmpty() }
        println("hello: ${backend.frames("hello").single()}")
        backend.sendTasks(
            buildJsonObject { put("requestId", "r1"); put("modelId", "sentiment"); put("modelVersion", "1")
                put("input", buildJsonObject { put("text", "good movie") }) },
            buildJsonObject { put("requestId", "r2"); put("modelId", "sentiment"); put("modelVersion", "1")
                put("input", buildJsonObject { put("text", "bad movie") }) },
        )
        // single() throws if the two requests produced more than one task.result frame.
        waitFor { backend.frames("task.result").isNotEmpty() }
        println("result frame: ${backend.frames("task.result").single()}")

        // stop() runs before the activity is destroyed, so shutdown uses the host-stop reason and
        // the lifecycle observer is removed first.
        activity.get().sdk.stop()
        activity.pause().stop().destroy()
        // Runs main-looper tasks due within the next second, so callbacks posted by the teardown
        // run before the test returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Polls every 20 ms for at most 30 s; on timeout check() throws IllegalStateException and
     * fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the SDK did not get there in 30 s" }
            Thread.sleep(20)
        }
    }
}
