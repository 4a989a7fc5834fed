/*
 * Connects this device to a backend and serves on-device model tasks. Each connect registers the
 * device, downloads and loads models once, then opens a websocket whose incoming tasks are routed
 * to loaded adapters. The process lifecycle drives the connection: foreground starts a connect,
 * and background cancels it and closes the socket. Each attempt takes a new epoch, and every step
 * rechecks that its epoch is current and the app is in the foreground, so superseded work stops.
 * Connect steps run one at a time under a mutex. Unexpected socket closes schedule reconnects with
 * capped exponential backoff.
 */
package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.adapter.AdapterRegistry
import ai.pelromex.android.sdk.adapter.DefaultAdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.gguf.GgufEngine
import ai.pelromex.android.sdk.adapter.onnx.OnnxEngine
import ai.pelromex.android.sdk.adapter.resolveKind
import ai.pelromex.android.sdk.api.DeviceInfoBuilder
import ai.pelromex.android.sdk.api.PelroMexApi
import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse
import ai.pelromex.android.sdk.download.ModelDownloader
import ai.pelromex.android.sdk.runtime.TaskRouter
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import ai.pelromex.android.sdk.ws.model.SlmConfigStatus

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

/**
 * SDK entry point.
 *
 * Orchestration:
 * register → download models → load adapters → websocket tasks →
 * route to adapter.
 */
class PelroMexSdk(
    private val context: Context,
    operatorKey: String,
    baseUrl: String = "https://devices.sdk-backend.example",
    private val env: String = "production",
) {
    private val errorReporter: ErrorReporter = ConsoleErrorReporter()
    /**
     * The SupervisorJob keeps one failing child, such as a routed task, from cancelling the scope
     * and its sibling coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val api = PelroMexApi.create(baseUrl, operatorKey)
    private val modelDownloader = ModelDownloader(context)
    private val adapterLoader = DefaultAdapterLoader(modelDownloader)

    /**
     * OkHttp pings the websocket every 30 seconds and fails the socket if a pong does not arrive.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

    /**
     * Adapters are keyed by modelId. loadModelsOnce fills this map, TaskRouter receives it, and
     * stop() closes every entry.
     */
    private val adapters = mutableMapOf<String, InferenceAdapter>()
    private var router: TaskRouter? = null
    private var statuses: List<SlmConfigStatus> = emptyList()
    /**
     * This flag is set only after at least one adapter loaded, so later connects reuse router and
     * statuses instead of loading again.
     */
    private var modelsLoaded = false

    @Volatile private var webSocket: PelroMexWebSocket? = null
    @Volatile internal var isForeground = false
    /** Bumped on every connect attempt; stale work is ignored. */
    internal val connectEpoch = AtomicInteger(0)
    private var connectJob: Job? = null
    private val connectMutex = Mutex()
    /**
     * Counts consecutive reconnects to size the backoff. It resets on ON_START and when a socket
     * reports ready.
     */
    @Volatile private var reconnectAttempt = 0

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                Log.d(TAG, "Lifecycle ON_START (foreground) → connect")
                isForeground = true
                reconnectAttempt = 0
                launchConnect(delayMs = 0)
            }
            // Clearing isForeground makes active() false for every epoch, so an in-flight connect
            // bails at its next check even if the cancel lands late.
            Lifecycle.Event.ON_STOP -> {
                Log.d(TAG, "Lifecycle ON_STOP (background) → close socket")
                isForeground = false
                connectJob?.cancel()
                closeSocket()
            }
            else -> {}
        }
    }

    /**
     * Engines are registered before the observer is added, because addObserver replays ON_START at
     * once when the process is already started, and that triggers a connect.
     */
    init {
        registerEngines()
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun registerEngines() {
        OnnxEngine.register()
        GgufEngine.register()
    }

    /**
     * Start orchestration. Connects only while app is in foreground.
     */
    fun start() {
        // This covers construction while already in the foreground. If ON_START was also replayed,
        // the second launch bumps the epoch and supersedes the first.
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.STARTED)
        if (foreground) {
            isForeground = true
            launchConnect(delayMs = 0)
        }
    }

    /**
     * Stop SDK and release resources.
     */
    fun stop() {
        // Foreground is cleared and the observer removed first, so neither a running connect nor a
        // later ON_START can reopen a socket.
        isForeground = false
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        connectJob?.cancel()
        closeSocket()
        // runCatching lets the remaining adapters close even when one close throws.
        adapters.values.forEach { runCatching { it.close() } }
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
        // Cancelling the scope last also ends any task coroutines still running.
        scope.cancel()
    }

    private fun launchConnect(delayMs: Long) {
        // Bumping the epoch before cancelling makes the older job's active() checks fail even past
        // a suspension point it has already left.
        val epoch = connectEpoch.incrementAndGet()
        connectJob?.cancel()
        connectJob =
            scope.launch {
                if (delayMs > 0) delay(delayMs)
                if (!active(epoch)) return@launch
                connectFlow(epoch)
            }
    }

    private suspend fun connectFlow(epoch: Int) {
        // The mutex serializes connect flows, so a newer flow waits until an older one leaves the
        // lock.
        connectMutex.withLock {
            if (!active(epoch)) return@withLock
            closeSocket()

            val registerResult = register()
            // A register failure backs off and retries only while this attempt is still current.
            registerResult.exceptionOrNull()?.let { t ->
                errorReporter.reportError(t.message ?: "Register failed")
                if (active(epoch)) scheduleReconnect()
                return@withLock
            }

            val reg = registerResult.getOrThrow()
            if (!active(epoch)) return@withLock

            // When no model is runnable or none loaded, this returns false and no reconnect is
            // scheduled. The device stays disconnected until the next ON_START or start().
            val loaded = loadModelsOnce(reg)
            if (!loaded) return@withLock

            val localRouter = router ?: return@withLock
            if (!active(epoch)) return@withLock

            val ws =
                PelroMexWebSocket(
                    httpClient,
                    reg.wsUrl,
                    deviceId = reg.deviceId,
                    sessionKey = reg.sessionKey,
                    slmConfigs = statuses,
                    errorReporter = errorReporter,
                )

            // Each task runs in its own coroutine, so a slow inference does not block the socket
            // callback.
            ws.onTask = { task ->
                scope.launch {
                    routeTask(ws, localRouter, task)
                }
            }
            ws.onReady = { reconnectAttempt = 0 }
            // The callback captures this epoch, so closes from superseded sockets never schedule a
            // reconnect.
            ws.onClosed = { deliberate ->
                onSocketClosed(deliberate, epoch)
            }

            // The socket is published before connect() so that an ON_STOP arriving meanwhile can
            // close it through closeSocket().
            webSocket = ws
            ws.connect()

            // The app left the foreground or a newer attempt began during connect. The reference
            // is cleared only if nothing has replaced it.
            if (!active(epoch)) {
                ws.disconnect()
                if (webSocket === ws) webSocket = null
            }
        }
    }

    private fun onSocketClosed(deliberate: Boolean, epoch: Int) {
        if (deliberate) return
        if (!active(epoch)) return
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Example: attempts 0 to 4 give 1000, 2000, 4000, 8000 and 16000 ms. An attempt capped at
        // 5 gives 1000 shl 5 = 32000, which is capped to 30000 ms. Each delay adds 0 to 499 ms of
        // jitter.
        val attempt = reconnectAttempt.coerceAtMost(5)
        reconnectAttempt = attempt + 1
        val backoff = (1000L shl attempt).coerceAtMost(30_000L)
        val jitter = Random.nextLong(0, 500)
        val delayMs = backoff + jitter
        Log.d(TAG, "Reconnecting in ${delayMs}ms (attempt ${attempt + 1})")
        launchConnect(delayMs)
    }

    private fun closeSocket() {
        webSocket?.disconnect()
        webSocket = null
    }

    private fun active(epoch: Int): Boolean {
        return isForeground && connectEpoch.get() == epoch
    }

    private suspend fun loadModelsOnce(reg: RegisterResponse): Boolean {
        // router is set together with modelsLoaded, so once loaded this returns true.
        if (modelsLoaded) return router != null

        // Only configs marked for on-device inference whose resolved kind has a registered engine
        // are attempted.
        val runnable =
            reg.slmConfig
                .filter { it.onDeviceInference }
                .filter { AdapterRegistry.find(resolveKind(it)) != null }

        if (runnable.isEmpty()) {
            errorReporter.reportError("No runnable on-device model in register response")
            return false
        }

        // If modelIds are duplicated, associateBy keeps the last config for that id.
        val configs = runnable.associateBy { it.modelId }
        val statusList = mutableListOf<SlmConfigStatus>()

        for (cfg in runnable) {
            val modelStatus =
                try {
                    // A download or load failure for one model is caught below. That model's
                    // status becomes "error" and the loop moves on to the next model.
                    val files = modelDownloader.download(cfg)
                    val adapter =
                        AdapterRegistry.find(resolveKind(cfg))?.load(cfg, files)
                            ?: error("No engine for kind ${resolveKind(cfg)}")
                    cfg.sample?.let { sample ->
                        val sampleResult = adapter.runSample(sample)
                        Log.d(
                            TAG,
                            "Sample ${cfg.modelId}: ok=${sampleResult.ok} (${sampleResult.processingTimeMs}ms)",
                        )
                        // The failed adapter is closed before the throw so it does not leak. The
                        // throw is caught below as that model's failure.
                        if (!sampleResult.ok) {
                            adapter.close()
                            error("Sample ${cfg.modelId} failed: ${sampleResult.errorMessage}")
                        }
                    }
                    // One left by a cancelled earlier pass is closed when replaced.
                    adapters.put(cfg.modelId, adapter)?.close()
                    "idle"
                } catch (t: Throwable) {
                    // A cancelled connect is no model failure: it ends this pass, and the next
                    // connect loads every model again.
                    coroutineContext.ensureActive()
                    errorReporter.reportError("Failed to load ${cfg.modelId}: ${t.message}")
                    "error"
                }
            // These statuses go to the websocket, including the "error" entries.
            statusList +=
                SlmConfigStatus(
                    modelId = cfg.modelId,
                    modelVersion = cfg.modelVersion,
                    status = modelStatus,
                )
        }

        // If the map is empty, modelsLoaded stays false, so the next connect tries loading every
        // model again.
        if (adapters.isEmpty()) {
            errorReporter.reportError("All assigned models failed to load")
            return false
        }

        // configs also holds runnable models that failed to load, not only those in adapters.
        router = TaskRouter(adapters, configs, adapterLoader)
        statuses = statusList
        modelsLoaded = true
        return true
    }

    private suspend fun register(): Result<RegisterResponse> {
        // Any thrown error becomes a failed Result, which connectFlow reports before backing off.
        return try {
            val request =
                RegisterRequest(
                    deviceId = getDeviceId(),
                    sdkVersion = "android-0.0.1",
                    env = env,
                    cachedModels = modelDownloader.getDownloadedModels(),
                    device = DeviceInfoBuilder(context).build(),
                )
            Result.success(api.register(request))
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * The ID is generated once and kept in private preferences. apply() writes asynchronously, but
     * later reads in this process see the new value at once.
     */
    private fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("pelromex", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    companion object {
        private const val TAG = "PelroMexSdk"
    }
}
