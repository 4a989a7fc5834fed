package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.adapter.AdapterRegistry
import ai.pelromex.android.sdk.adapter.DefaultAdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.gguf.GgufEngine
import ai.pelromex.android.sdk.adapter.onnx.OnnxEngine
import ai.pelromex.android.sdk.adapter.resolveKind
import ai.pelromex.android.sdk.api.ApiHttpException
import ai.pelromex.android.sdk.api.DeviceInfoBuilder
import ai.pelromex.android.sdk.api.PelroMexApi
import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse
import ai.pelromex.android.sdk.download.DownloadHttpException
import ai.pelromex.android.sdk.download.Md5MismatchException
import ai.pelromex.android.sdk.download.ModelDownloader
import ai.pelromex.android.sdk.runtime.TaskRouter
import ai.pelromex.android.sdk.telemetry.ErrorCodes
import ai.pelromex.android.sdk.telemetry.EventContext
import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.telemetry.HttpEventTransport
import ai.pelromex.android.sdk.telemetry.PrefsEventStorage
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import ai.pelromex.android.sdk.ws.model.SlmConfigStatus

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.net.SocketTimeoutException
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient

/** Unified on-device inference SDK. Runs only while the host app is in the foreground. */
class PelroMexSdk(
  private val context: Context,
  operatorKey: String,
  baseUrl: String = DEFAULT_BASE_URL,
  private val env: String = ENV_PRODUCTION,
  enableTelemetry: Boolean = true,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val deviceId = getDeviceId()
  private val sessionId = UUID.randomUUID().toString()

  private val httpClient = OkHttpClient.Builder()
    .pingInterval(30, TimeUnit.SECONDS)
    .build()

  private val reporter = EventReporter(
    context = EventContext(deviceId, sessionId, "android-0.0.3"),
    transport = HttpEventTransport(baseUrl, operatorKey, httpClient),
    storage = PrefsEventStorage(context),
    scope = scope,
    enabled = enableTelemetry,
  )
  private val errorReporter: ErrorReporter = RemoteErrorReporter(reporter)
  private val api = PelroMexApi.create(baseUrl, operatorKey)
  private val modelDownloader = ModelDownloader(context)
  private val adapterLoader = DefaultAdapterLoader(modelDownloader)
  private val adapters: MutableMap<String, InferenceAdapter> = mutableMapOf()
  private var router: TaskRouter? = null
  private var statuses: List<SlmConfigStatus> = emptyList()
  private var modelsLoaded = false
  @Volatile private var webSocket: PelroMexWebSocket? = null

  @Volatile
  internal var isForeground = false
  private val connectEpoch = AtomicInteger(0)
  private var connectJob: Job? = null
  // Serializes connect cycles.
  private val connectMutex = Mutex()
  @Volatile private var reconnectAttempt = 0

  private val lifecycleObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> {
        Log.d(TAG, "Lifecycle ON_START (foreground) → connect")
        isForeground = true
        // Coming back to the foreground restarts backoff at 1 s instead of keeping an old, long
        // delay.
        reconnectAttempt = 0
        reporter.report(EventType.HOST_FOREGROUND)
        launchConnect(delayMs = 0)
      }
      Lifecycle.Event.ON_STOP -> {
        Log.d(TAG, "Lifecycle ON_STOP (background) → close socket")
        isForeground = false
        reporter.report(EventType.HOST_BACKGROUND)
        reporter.report(EventType.SDK_SHUTDOWN, errorCode = "host_background")
        // Drain pending telemetry, detached from the lifecycle handler.
        scope.launch { reporter.flush() }
        // Cancelling the connect job stops it from going on to open a socket while the app is
        // backgrounded.
        connectJob?.cancel()
        closeSocket()
      }
      else -> Unit
    }
  }

  init {
    registerEngines()
    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
  }

  // Registers the built-in inference engines.
  private fun registerEngines() {
    OnnxEngine.register()
    GgufEngine.register()
  }

  /**
   * Kicks a connect cycle if the host app is in the foreground. Safe to call multiple
   * times (e.g. Application.onCreate and Activity.onStart) — the foreground flag plus
   * the connect epoch guarantee we don't open duplicate connections.
   */
  fun start() {
    val foreground = ProcessLifecycleOwner.get().lifecycle.currentState
      .isAtLeast(Lifecycle.State.STARTED)
    if (foreground) {
      isForeground = true
      launchConnect(delayMs = 0)
    }
  }

  /** Final teardown. While backgrounded the SDK holds no connection. */
  fun stop() {
    isForeground = false
    ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    connectJob?.cancel()
    closeSocket()
    // Each close runs in runCatching so one adapter's failure doesn't stop the rest from closing
    // or skip the HTTP and scope teardown.
    adapters.values.forEach { runCatching { it.close() } }
    httpClient.dispatcher.executorService.shutdown()
    httpClient.connectionPool.evictAll()
    // The scope is cancelled last. No flush is launched here, so queued telemetry isn't drained on
    // stop().
    scope.cancel()
  }

  /** Cancels any pending connect and launches a fresh one after [delayMs]. */
  private fun launchConnect(delayMs: Long) {
    // The epoch is bumped before the old job is cancelled. A cycle already past a suspension point
    // then sees itself stale at its next active() check, even if cancellation hasn't reached it
    // yet.
    val epoch = connectEpoch.incrementAndGet()
    connectJob?.cancel()
    connectJob = scope.launch {
      if (delayMs > 0) delay(delayMs)
      connectFlow(epoch)
    }
  }

  /**
   * A single connect cycle: register → setSessionKey → (first cycle) download/load →
   * open socket. Every remote step is epoch-checked so a stale/cancelled cycle does not
   * open or keep a connection after the host backgrounded.
   */
  private suspend fun connectFlow(epoch: Int) {
    // Only one cycle proceeds at a time, skipping entirely if we lost the foreground
    // while waiting.
    connectMutex.withLock {
      if (!active(epoch)) return
      // Any socket left by an earlier cycle is dropped first, so at most one socket is ever held.
      closeSocket()

      reporter.report(EventType.SDK_INIT_STARTED)
      reporter.report(EventType.REGISTER_STARTED)
      val registerStart = System.currentTimeMillis()
      val result = register()
      result.onFailure { e ->
        reporter.report(
          EventType.REGISTER_FAILED,
          errorCode = mapRegisterErrorCode(e),
          errorMessage = e.message,
        )
        errorReporter.reportError(e.message ?: "Register failed")
        // Only resume retrying if we're still the active cycle.
        if (active(epoch)) scheduleReconnect()
        return
      }
      val response = result.getOrThrow()
      reporter.report(
        EventType.REGISTER_SUCCEEDED,
        durationMs = System.currentTimeMillis() - registerStart,
      )
      // Persist the session key so later events are attributed.
      reporter.setSessionKey(response.sessionKey)

      response.slmConfig.forEach { config ->
        reporter.report(
          EventType.MODEL_ASSIGNED,
          modelId = config.modelId,
          modelVersion = config.modelVersion,
          modelSizeBytes = config.sizeBytes,
        )
      }

      // The epoch is checked again after the register round-trip, before the costly model
      // download/load.
      if (!active(epoch)) return

      if (!loadModelsOnce(response)) return
      // A null router here means the models never loaded, so the cycle ends with no socket and no
      // reconnect scheduled.
      val currentRouter = router ?: return

      if (!active(epoch)) return

      val websocket = PelroMexWebSocket(
        client = httpClient,
        baseWsUrl = response.wsUrl,
        deviceId = response.deviceId,
        sessionKey = response.sessionKey,
        statuses = statuses,
        errorReporter = errorReporter,
        reporter = reporter,
      )
      websocket.setOnTask { task ->
        // Route off the WebSocket reader thread so the callback returns immediately.
        scope.launch { currentRouter.route(task) }
      }
      websocket.setOnReady {
        // Reset the reconnect backoff once the handshake is confirmed.
        reconnectAttempt = 0
        reporter.report(EventType.SDK_INIT_SUCCEEDED)
      }
      // The cycle's epoch is captured here so a late close from an old socket can't schedule a
      // reconnect for a newer cycle.
      websocket.setOnClosed { deliberate -> onSocketClosed(deliberate, epoch) }
      webSocket = websocket

      reporter.report(EventType.WS_CONNECT_STARTED)
      websocket.connect()
      // Backgrounded while the socket was opening → don't keep it open.
      if (!active(epoch)) {
        websocket.disconnect()
        if (webSocket === websocket) webSocket = null
      }
    } // connectMutex
  }

  private fun onSocketClosed(deliberate: Boolean, epoch: Int) {
    // A deliberate close is only when we closed the socket ourselves (lifecycle stop or
    // stop()) — that path manages its own reconnect, so don't double up.
    if (deliberate) return
    // If this cycle is no longer the active foreground cycle, a newer one owns reconnecting.
    if (!active(epoch)) return
    scheduleReconnect()
  }

  private fun scheduleReconnect() {
    // The counter stops advancing at MAX_BACKOFF_SHIFT + 1, so it stays bounded however long the
    // server stays unreachable. It returns to 0 on ON_START or when the socket reports ready.
    val attempt = reconnectAttempt.coerceAtMost(MAX_BACKOFF_SHIFT)
    reconnectAttempt = attempt + 1
    // Backoff doubles per attempt from 1 s: attempts 0..5 give 1, 2, 4, 8, 16, then 32 s capped to
    // 30 s. The attempt is clamped to MAX_BACKOFF_SHIFT before shifting, so the shift never grows
    // past 5 and cannot overflow.
    val base = (BASE_BACKOFF_MS shl attempt).coerceAtMost(MAX_BACKOFF_MS)
    // Up to 499 ms of random jitter spreads reconnects from many devices so they don't land on the
    // server together.
    val delayMs = base + Random.nextLong(0, 500)
    Log.d(TAG, "Reconnecting in ${delayMs}ms (attempt ${attempt + 1})")
    reporter.report(
      EventType.WS_RECONNECT_SCHEDULED,
      durationMs = delayMs,
      extra = buildJsonObject { put("attempt", attempt + 1) },
    )
    launchConnect(delayMs)
  }

  /**
   * Register failures map to "http_<status>", "timeout" or "network" telemetry codes.
   */
  private fun mapRegisterErrorCode(e: Throwable): String = when (e) {
    is ApiHttpException -> ErrorCodes.http(e.status)
    is SocketTimeoutException -> "timeout"
    else -> "network"
  }

  /**
   * HTTP and MD5 failures count as download failures. Anything else, including a failed sample,
   * counts as a load failure.
   */
  private fun mapModelFailureType(e: Throwable): EventType = when (e) {
    is DownloadHttpException, is Md5MismatchException -> EventType.MODEL_DOWNLOAD_FAILED
    else -> EventType.MODEL_LOAD_FAILED
  }

  private fun mapModelFailureCode(e: Throwable): String = when (e) {
    is DownloadHttpException -> ErrorCodes.http(e.status)
    is Md5MismatchException -> "md5_mismatch"
    else -> "init_error"
  }

  private fun closeSocket() {
    webSocket?.disconnect()
    webSocket = null
  }

  /**
   * A cycle is live only while the app is foregrounded and no newer launchConnect has bumped the
   * epoch. Every cycle checks this before each remote step.
   */
  private fun active(epoch: Int): Boolean = isForeground && connectEpoch.get() == epoch

  /**
   * Downloads, loads and sample-verifies every runnable assigned model. Runs only on the
   * first successful register; later reconnects reuse the loaded adapters/router.
   * Returns false if no model could be loaded.
   */
  private suspend fun loadModelsOnce(response: RegisterResponse): Boolean {
    // Later cycles reuse the first outcome. Success returns true; if all models failed, router
    // stays null, so this returns false and nothing is retried.
    if (modelsLoaded) return router != null

    // Only configs marked for on-device inference whose kind has a registered engine are kept. The
    // engines come from registerEngines() in init.
    val assigned = response.slmConfig.filter { config ->
      config.onDeviceInference && AdapterRegistry.find(config.resolveKind()) != null
    }
    if (assigned.isEmpty()) {
      errorReporter.reportError("No runnable on-device model in register response")
      return false
    }

    val configMap = assigned.associateBy { it.modelId }
    // Each model is handled on its own: one failure marks only that model "error", and the other
    // models still load.
    val slmStatuses = assigned.map { config ->
      val status = try {
        reporter.report(
          EventType.MODEL_DOWNLOAD_STARTED,
          modelId = config.modelId,
          modelSizeBytes = config.sizeBytes,
        )
        val downloadStart = System.currentTimeMillis()
        val paths = modelDownloader.download(config)
        reporter.report(
          EventType.MODEL_DOWNLOAD_SUCCEEDED,
          modelId = config.modelId,
          durationMs = System.currentTimeMillis() - downloadStart,
          modelSizeBytes = config.sizeBytes,
        )

        val factory = AdapterRegistry.find(config.resolveKind())
          ?: error("No engine for kind ${config.resolveKind()}")
        reporter.report(EventType.MODEL_LOAD_STARTED, modelId = config.modelId)
        val loadStart = System.currentTimeMillis()
        val adapter = factory.load(config, paths)
        reporter.report(
          EventType.MODEL_LOAD_SUCCEEDED,
          modelId = config.modelId,
          durationMs = System.currentTimeMillis() - loadStart,
        )

        config.sample?.let { sample ->
          val result = adapter.runSample(sample)
          Log.d(TAG, "Sample ${config.modelId}: ok=${result.ok} (${result.processingTimeMs}ms)")
          if (!result.ok) {
            reporter.report(
              EventType.MODEL_SAMPLE_FAILED,
              errorMessage = result.errorMessage,
              modelId = config.modelId,
              durationMs = result.processingTimeMs,
            )
            // The adapter is closed before the throw because it isn't stored in adapters yet, so
            // nothing else would release it.
            adapter.close()
            error("Sample ${config.modelId} failed: ${result.errorMessage}")
          }
          reporter.report(
            EventType.MODEL_SAMPLE_SUCCEEDED,
            modelId = config.modelId,
            durationMs = result.processingTimeMs,
          )
        }
        // The adapter is stored only after download, load and the optional sample all pass.
        // adapters therefore holds only verified models.
        // One left by a cancelled earlier pass is closed when replaced.
        adapters.put(config.modelId, adapter)?.close()
        STATUS_IDLE
      } catch (e: Throwable) {
        // A cancelled connect (background, a newer connect) is no model failure: it ends this pass,
        // and the next connect loads every model again.
        coroutineContext.ensureActive()
        reporter.report(
          mapModelFailureType(e),
          errorCode = mapModelFailureCode(e),
          errorMessage = e.message,
          modelId = config.modelId,
        )
        errorReporter.reportError("Failed to load ${config.modelId}: ${e.message}")
        STATUS_ERROR
      }
      SlmConfigStatus(config.modelId, config.modelVersion, status)
    }

    // At least one model must succeed. Otherwise the router stays null and no socket is opened.
    if (adapters.isEmpty()) {
      errorReporter.reportError("All assigned models failed to load")
      return false
    }

    // Statuses list every kept model, idle or error, and are sent when the socket opens.
    router = TaskRouter(adapters, configMap, adapterLoader, reporter)
    statuses = slmStatuses
    modelsLoaded = true
    return true
  }

  private suspend fun register(): Result<RegisterResponse> = runCatching {
    api.register(
      RegisterRequest(
        deviceId = getDeviceId(),
        sdkVersion = "android-0.0.3",
        env = env,
        downloadedModels = modelDownloader.getDownloadedModels(),
        deviceInfo = DeviceInfoBuilder(context).build(),
      ),
    )
  }

  private fun getDeviceId(): String {
    val prefs = context.getSharedPreferences("pelromex", Context.MODE_PRIVATE)
    // The ID is created once and persisted, so it stays stable across launches until app data is
    // cleared. apply() writes it asynchronously.
    return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString("device_id", it).apply()
    }
  }

  companion object {
    private const val TAG = "PelroMexSdk"
    private const val DEFAULT_BASE_URL = "https://devices.sdk-host.example"
    private const val ENV_PRODUCTION = "production"
    private const val STATUS_IDLE = "idle"
    private const val STATUS_ERROR = "error"
    private const val BASE_BACKOFF_MS = 1_000L
    private const val MAX_BACKOFF_MS = 30_000L
    private const val MAX_BACKOFF_SHIFT = 5
  }
}
