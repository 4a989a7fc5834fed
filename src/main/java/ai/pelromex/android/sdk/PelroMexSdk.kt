package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.adapter.AdapterRegistry
import ai.pelromex.android.sdk.adapter.DefaultAdapterLoader
import ai.pelromex.android.sdk.adapter.InferenceAdapter
import ai.pelromex.android.sdk.adapter.SampleResult
import ai.pelromex.android.sdk.adapter.provesReadiness
import ai.pelromex.android.sdk.adapter.resolveKind
import ai.pelromex.android.sdk.adapter.gguf.GgufEngine
import ai.pelromex.android.sdk.adapter.onnx.OnnxEngine
import ai.pelromex.android.sdk.api.ApiHttpException
import ai.pelromex.android.sdk.api.DeviceInfoBuilder
import ai.pelromex.android.sdk.api.PelroMexApi
import ai.pelromex.android.sdk.api.model.ConnectionPolicy
import ai.pelromex.android.sdk.api.model.GuardrailConfig
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse
import ai.pelromex.android.sdk.api.model.RegistrationSettings
import ai.pelromex.android.sdk.download.DownloadHttpException
import ai.pelromex.android.sdk.download.Md5MismatchException
import ai.pelromex.android.sdk.download.ModelDownloader
import ai.pelromex.android.sdk.runtime.CrashGuard
import ai.pelromex.android.sdk.runtime.MemoryWatchdog
import ai.pelromex.android.sdk.runtime.ResourceGate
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

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient

/**
 * Android SDK for on-device inference.
 *
 * Lifecycle:
 *   1. [start] → register → download + load assigned SLMs (honoring
 *      ResourcePolicy: preflight gates, sample) → connect WS → dispatch
 *      tasks → send responses.
 *   2. Host app backgrounds (process lifecycle ON_STOP) → close WS, keep
 *      models. On ON_START → re-register and reconnect.
 *   3. [stop] → release everything.
 */
class PelroMexSdk(
    private val context: Context,
    operatorKey: String,
    baseUrl: String = DEFAULT_BASE_URL,
    private val env: String = ENV_PRODUCTION,
    enableTelemetry: Boolean = true,
    enableLogs: Boolean = false,      // debug console prints; off by default
    /**
     * Model resource guardrail policy: memory budget and whether guardrails
     * are enabled at all.
     */
    private val resourcePolicy: ResourcePolicy = ResourcePolicy(),
    /**
     * Host listener notified when the SDK enters / leaves degraded mode (e.g.
     * memory pressure with the primary model kept loaded).
     */
    internal val listener: PelroMexListener? = null,
    /**
     * Per-device custom params sent on register; updateable at runtime via
     * [setCustomParams].
     */
    customParams: Map<String, String> = emptyMap(),
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceId = getDeviceId()
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Master switch for debug console output (off by default), set before the
     * reporter is built.
     */
    init {
        ZgLog.setEnabled(enableLogs)
    }
    /**
     * Shared client; the 30s ping interval keeps the WebSocket alive while
     * otherwise idle.
     */
    internal val httpClient = OkHttpClient.Builder()
        .pingInterval(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    internal val reporter = EventReporter(
        context = EventContext(deviceId, sessionId, "android-0.2.0"),
        transport = HttpEventTransport(baseUrl, operatorKey, httpClient),
        storage = PrefsEventStorage(context),
        scope = scope,
        enabled = enableTelemetry,
    )
    private val errorReporter: ErrorReporter = RemoteErrorReporter(reporter)

    private val api = PelroMexApi.create(baseUrl, operatorKey)
    private val modelDownloader = ModelDownloader(context)
    private val adapterLoader = DefaultAdapterLoader(modelDownloader)
    internal val adapters = mutableMapOf<String, InferenceAdapter>()
    internal var router: TaskRouter? = null

    internal var statuses: List<SlmConfigStatus> = emptyList()
    // Models loaded once on first connect; reused across reconnects.
    internal var modelsLoaded = false
    internal var loadedConfigs: Map<String, ModelConfig> = emptyMap()
    internal val crashGuard = CrashGuard(context)
    private var primaryModelId: String? = null
    @Volatile private var registrationSettings: RegistrationSettings? = null
    private val customParamsHolder = CustomParamsHolder(customParams)
    // Register connection policy. Absent / unserved policies fall back to
    // ConnectionPolicy.DEFAULT, so it is never null at the use sites.
    @Volatile private var connectionPolicy: ConnectionPolicy = ConnectionPolicy.DEFAULT
    // Wall-clock ms of the last successful register — the staleness reference.
    @Volatile private var lastSuccessfulRegisterAt: Long = 0L
    // Set when the policy says "stop" on an auth failure: no more retries until
    // the host calls start() again.
    internal val authStopped = AtomicBoolean(false)
    // Watches memory pressure and enforces the memory budget. Created once the
    // connection is ready; stays null when guardrails are disabled.
    @Volatile private var watchdog: MemoryWatchdog? = null
    // Set once the SDK shut down (guardrail or host stop()); cleared by start().
    private val terminated = AtomicBoolean(false)
    // Single in-flight WS reference; null when disconnected.
    @Volatile internal var webSocket: PelroMexWebSocket? = null
    // Foreground gate. Set true on ON_START / start(), false on ON_STOP. While
    // false, [active] fails for every epoch, so a reconnect scheduled during
    // background is no-op'd.
    @Volatile internal var isForeground = false
    // Epoch tag + Mutex serialise racing connect coroutines. Every
    // [launchConnect] bumps [connectEpoch] and launches a new connect
    // coroutine; only the coroutine whose captured epoch still matches the
    // current value does work. The Mutex additionally guards against two
    // coroutines that pass the epoch check racing the non-idempotent
    // ws.disconnect()/ws.connect().
    internal val connectEpoch = AtomicInteger(0)
    private var connectJob: Job? = null
    private val connectMutex = Mutex()
    // Reconnect schedule state. Reset to 0 on a successful WS open.
    @Volatile private var reconnectAttempt = 0

    /*
     * Host owns lifecycle: register/connect on foreground (ON_START), drop
     * the socket on background (ON_STOP) WITHOUT tearing down the SDK (models
     * stay loaded). Only ProcessLifecycleOwner is used to track foreground.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                SafeLog.d(TAG, "Lifecycle ON_START (foreground) → connect")
                reporter.report(EventType.HOST_FOREGROUND)
                // Foreground is not set after a shutdown or a "stop" auth failure, so returning to
                // the foreground does not restart the SDK; only start() clears these flags.
                if (terminated.get() || authStopped.get()) return@LifecycleEventObserver
                isForeground = true
                reconnectAttempt = 0
                launchConnect(0L)
            }
            Lifecycle.Event.ON_STOP -> {
                SafeLog.d(TAG, "Lifecycle ON_STOP (background) → close socket")
                // Cleared before the socket is closed, so any connect coroutine still running
                // fails active() and does not reopen it in background.
                isForeground = false
                reporter.report(EventType.HOST_BACKGROUND)
                reporter.report(EventType.SDK_SHUTDOWN, "host_background")
                // Flush queued telemetry before the process may be suspended.
                scope.launch { reporter.flush() }
                // Cancels a pending delayed reconnect; a flow already inside connectFlow is
                // stopped by the foreground check instead.
                connectJob?.cancel()
                closeSocket()
            }
            else -> Unit
        }
    }

    init {
        registerEngines()
        // Report a crash detected from the previous run and any model that
        // crash got blocklisted.
        val prevCrash = crashGuard.onBoot()
        if (prevCrash != null) {
            reporter.report(
                EventType.SDK_CRASH_DETECTED,
                code = prevCrash.code,
                modelId = prevCrash.modelId, modelVersion = prevCrash.modelVersion,
                data = buildJsonObject { put("phase", prevCrash.phase) },
            )
            prevCrash.blocklistedModel?.let {
                reporter.report(EventType.GUARDRAIL_MODEL_BLOCKLISTED,
                    message = it, modelId = prevCrash.modelId, modelVersion = prevCrash.modelVersion,)
            }
        }
        if (resourcePolicy.disableGuardrails) {
            SafeLog.w(TAG, "ResourcePolicy.disableGuardrails is set — ALL memory/storage/battery guardrails are OFF. Lab use only.")
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun registerEngines() {
        OnnxEngine.register()
        GgufEngine.register()
    }

    fun start() {
        // Both flags are cleared so a later ON_START is allowed to connect again after stop() or
        // an auth stop.
        terminated.set(false)
        authStopped.set(false)
        // stop() removed the observer; adding it again while it is registered changes nothing.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        // start() does not connect while backgrounded; the ON_START observer connects once the
        // process is foreground, since isForeground stays false until then.
        val fg = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (fg) {
            isForeground = true
            launchConnect(0L)
        }
    }

    /** Replace the per-device custom params used by subsequent registers. */
    fun setCustomParams(params: Map<String, String>) {
        customParamsHolder.set(params)
    }

    /** Clear all custom params. */
    fun clearCustomParams() {
        customParamsHolder.clear()
    }

    /** Host-initiated `start()` again after `stop()` is the re-arm path. */
    fun stop() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        initiateShutdown(REASON_HOST_STOP, guardrail = false, teardown = true)
    }

    /**
     * Graceful one-shot shutdown. Guarded so only the FIRST trigger runs
     * (host `stop()`, a guardrail breach, or OOM cannot collide). After this
     * the SDK never restarts itself; the host must explicitly call `start()`
     * to re-initialize.
     */
    private fun initiateShutdown(reason: String, guardrail: Boolean, teardown: Boolean) {
        // compareAndSet makes the first caller the only one to run shutdown; a guardrail breach
        // racing a host stop() or an OOM returns here without reporting or closing twice.
        if (!terminated.compareAndSet(false, true)) return
        isForeground = false
        connectJob?.cancel()
        runCatching { watchdog?.stop() }; watchdog = null
        // The gate is closed synchronously, before the launched coroutine runs, so tasks that
        // arrive during the async flush and socket close are refused.
        router?.gate(reason) // stop new inference ASAP before async teardown
        scope.launch { shutdownRoutine(guardrail, this@PelroMexSdk, reason, teardown) }
    }

    // ---- connect orchestration ---------------------------------------------

    /**
     * Bumps the epoch and launches a fresh connect coroutine. Any prior
     * in-flight coroutine sees its captured epoch no longer matches and
     * no-ops; the Mutex inside [connectFlow] covers the
     * ws.disconnect/ws.connect race window.
     */
    private fun launchConnect(delayMs: Long) {
        val epoch = connectEpoch.incrementAndGet()
        // Cancelling the prior job is a shortcut only; the epoch bump above still stops a
        // coroutine already past delay() and waiting on the mutex.
        connectJob?.cancel()
        connectJob = scope.launch { launchConnectRoutine(delayMs, this@PelroMexSdk, epoch) }
    }

    private fun active(epoch: Int): Boolean =
        isForeground && connectEpoch.get() == epoch

    internal suspend fun connectFlow(epoch: Int) = connectMutex.withLock {
        // Bail out if a newer connect attempt superseded this one.
        if (!active(epoch)) return@withLock
        // Drops any socket from an earlier attempt before registering again, so at most one socket
        // is live per connect flow.
        closeSocket()

        if (resourcePolicy.disableGuardrails) {
            reporter.report(EventType.SDK_INIT_STARTED, data = buildJsonObject { put("guardrailsDisabled", true) })
        } else reporter.report(EventType.SDK_INIT_STARTED)

        reporter.report(EventType.REGISTER_STARTED)
        val tReg = System.currentTimeMillis()
        val registerResult = register()
        registerResult.exceptionOrNull()?.let { e ->
            reporter.report(EventType.REGISTER_FAILED, code = mapRegisterErrorCode(e), message = e.message)
            errorReporter.reportError(e.message ?: "Register failed")
            // Auth failure → consult the policy (by default "stop": no more
            // retries until the host calls start() again).
            if (e is ApiHttpException && (e.status == 401 || e.status == 403)) {
                handleAuthFailure(epoch)
                return@withLock
            }
            // Other register failure — schedule a jittered reconnect.
            if (active(epoch)) scheduleReconnect()
            return@withLock
        }
        // Safe to unwrap: the failure branch above always returns.
        val response = registerResult.getOrThrow()

        // Server refused registration: adopt any settings it sent, don't open
        // the WS, and retry after the refusal backoff.
        val refusalReason = response.refusalReason
        if (refusalReason != null) {
            // A refusal without settings keeps the previous settings, so the backoff still uses
            // the last known device timeout interval.
            registrationSettings = response.registrationSettings() ?: registrationSettings
            applyPolicy(registrationSettings?.connectionPolicy(), "register")
            reporter.report(EventType.REGISTER_REJECTED, code = refusalReason)
            val delay = refusalRetryMs()
            SafeLog.i(TAG, "Registration refused by server — will retry", SafeLog.code("reason", refusalReason), SafeLog.millis("retryIn", delay))
            // The refusal path uses launchConnect directly and does not bump reconnectAttempt, so
            // refusals never grow the reconnect backoff.
            if (active(epoch)) launchConnect(delay)
            return@withLock
        }
        reporter.report(EventType.REGISTER_SUCCEEDED, durationMs = System.currentTimeMillis() - tReg)
        reporter.setSessionKey(response.sessionKey)
        // register response may carry updated guardrail thresholds — apply now.
        registrationSettings = response.registrationSettings()
        lastSuccessfulRegisterAt = System.currentTimeMillis()
        applyPolicy(registrationSettings?.connectionPolicy(), "register")
        for (sc in response.slmConfig) reporter.report(
            EventType.MODEL_ASSIGNED, modelId = sc.modelId, modelVersion = sc.modelVersion, bytes = sc.sizeBytes,)
        // Register can take long; if backgrounded or superseded meanwhile, stop before loading
        // models or opening a socket.
        if (!active(epoch)) return@withLock

        val wsUrl = response.wsUrl
        val rDeviceId = response.deviceId
        val sessionKey = response.sessionKey
        if (wsUrl.isNullOrBlank() || rDeviceId.isNullOrBlank() || sessionKey.isNullOrBlank()) {
            reporter.report(EventType.REGISTER_FAILED, code = "malformed_response")
            if (active(epoch)) scheduleReconnect()
            return@withLock
        }

        // On a reconnect this returns the cached result, so models are not reloaded; if nothing
        // ever loaded, no socket opens and no reconnect is scheduled.
        if (!loadModelsOnce(response)) return@withLock
        val r = router ?: return@withLock
        // On a native OOM anywhere in the pipeline, tear down the whole SDK.
        r.onOutOfMemory = { initiateShutdown(REASON_OOM, guardrail = true, teardown = false) }
        if (!active(epoch)) return@withLock

        val conn = PelroMexWebSocket(
            client = httpClient, wsUrl = wsUrl, deviceId = rDeviceId,
            sessionKey = sessionKey, slmConfigs = statuses,
            errorReporter = errorReporter, reporter = reporter, scope = scope,
            pingIntervalProvider = { connectionPolicy.pingIntervalSeconds() },
        )
        // Each task runs in its own coroutine so a slow inference does not block the socket
        // callbacks.
        conn.onTask = { task -> scope.launch { runConnectTask(conn, r, task) } }
        // A ping reply may carry a pushed policy update. Apply immediately.
        conn.onPolicyUpdate = { policy -> applyPolicy(policy, "ws") }
        // control.reregister — re-register after a random delay up to the
        // server-sent jitter ceiling.
        conn.onReregister = { jitterMs ->
            if (!terminated.get()) launchConnect(Random.nextLong(0L, jitterMs + 1L))
        }
        // Each ping tick checks whether the last register has gone stale.
        conn.onPingTick = { checkRegisterStaleness() }
        conn.onReady = {
            // Connection healthy — reset backoff, mark boot done, start
            // watching memory. (Watchdog started once; survives reconnects.)
            reconnectAttempt = 0
            crashGuard.setPhase(PHASE_RUNNING)
            startWatchdog()
            reporter.report(EventType.SDK_INIT_SUCCEEDED)
        }
        // The epoch is captured so an unexpected close of an old socket does not schedule a
        // reconnect over a newer attempt.
        conn.onClosed = { deliberate -> onSocketClosed(deliberate, epoch) }
        webSocket = conn
        reporter.report(EventType.WS_CONNECT_STARTED)
        conn.connect()
        // connect() may return after a newer launchConnect or an ON_STOP; re-check the epoch so a
        // socket from a superseded attempt is closed, and clear the field only if no newer socket
        // has replaced it.
        if (!active(epoch)) { conn.disconnect(); if (webSocket === conn) webSocket = null }
    }

    /**
     * Invoked when the WS closes. [deliberate]=true means the SDK closed it on
     * purpose; false means the socket failed unexpectedly — schedule a
     * reconnect if this epoch is still current.
     */
    private fun onSocketClosed(deliberate: Boolean, epoch: Int) {
        // Deliberate closes come from closeSocket(), such as background or a superseding connect;
        // reconnecting there would loop.
        if (deliberate) return
        if (!active(epoch)) return
        scheduleReconnect()
    }

    /**
     * Policy-driven reconnect: the policy's delay for the current attempt plus
     * a uniform jitter. [reconnectAttempt] is reset to 0 once the connection
     * is ready, so mid-load disconnects back off instead of tight-looping.
     */
    private fun scheduleReconnect() {
        val policy = connectionPolicy
        // The attempt is read before the increment, so the first retry uses the policy's delay for
        // attempt 0. It is reset only in onReady, so failures before the socket is ready keep
        // backing off.
        val attempt = reconnectAttempt
        reconnectAttempt++
        val delayMs = policy.reconnectDelayMs(attempt) + Random.nextLong(0L, policy.jitterMs() + 1L)
        SafeLog.d(TAG, "Reconnecting", SafeLog.millis("delay", delayMs), SafeLog.count("attempt", attempt + 1))
        reporter.report(EventType.WS_RECONNECT_SCHEDULED, durationMs = delayMs, data = buildJsonObject { put("attempt", attempt + 1) })
        launchConnect(delayMs)
    }

    /**
     * Adopt a served connection policy. `null` = no policy served and falls
     * back to the SDK defaults.
     */
    private fun applyPolicy(policy: ConnectionPolicy?, source: String) {
        // A null policy always resets to DEFAULT rather than keeping the previous served one.
        connectionPolicy = policy ?: ConnectionPolicy.DEFAULT
        SafeLog.d(TAG, "Connection policy applied", SafeLog.code("source", source), SafeLog.flag("served", policy != null))
    }

    /**
     * Auth failure (HTTP 401/403 from register). Consult the policy: the
     * default "stop" breaks the retry loop ENTIRELY — no more register
     * attempts until the host calls start() again. A "retry_slow" policy
     * instead waits the refusal backoff and tries again.
     */
    private fun handleAuthFailure(epoch: Int) {
        if (connectionPolicy.onAuthFailure() == ConnectionPolicy.AUTH_RETRY_SLOW) {
            val delay = refusalRetryMs()
            SafeLog.w(TAG, "Register auth failure — policy retry_slow", SafeLog.millis("retryIn", delay))
            if (active(epoch)) launchConnect(delay)
        } else {
            SafeLog.w(TAG, "Register auth failure — policy stop: no more retries until host start()")
            // No reconnect is scheduled here and ON_START checks this flag, so retries stop until
            // start() is called.
            authStopped.set(true)
        }
    }

    /**
     * Checked on every ping tick: if the last successful register is older
     * than the policy's max staleness, run a safety-net re-register after a
     * small random delay.
     */
    private fun checkRegisterStaleness() {
        val last = lastSuccessfulRegisterAt
        // A value of 0 means no register has ever succeeded, so there is nothing to measure
        // staleness against.
        if (last <= 0L || terminated.get()) return
        // Example: a max staleness of 3600 s gives 3,600,000 ms; a register older than that
        // triggers a re-register within 0..5000 ms.
        val maxStalenessMs = connectionPolicy.maxStalenessSeconds() * 1000
        if (System.currentTimeMillis() - last > maxStalenessMs) {
            SafeLog.i(TAG, "Register stale — safety-net re-register", SafeLog.millis("maxStaleness", maxStalenessMs))
            launchConnect(Random.nextLong(0L, STALE_REREGISTER_JITTER_MS + 1L))
        }
    }

    private fun mapRegisterErrorCode(e: Throwable): String = when (e) {
        is ApiHttpException -> ErrorCodes.http(e.status)
        is SocketTimeoutException -> "timeout"
        else -> "network"
    }

    private fun mapModelFailureType(e: Throwable): EventType = when (e) {
        is DownloadHttpException, is Md5MismatchException -> EventType.MODEL_DOWNLOAD_FAILED
        else -> EventType.MODEL_LOAD_FAILED
    }
    private fun mapModelFailureCode(e: Throwable): String = when (e) {
        is DownloadHttpException -> ErrorCodes.http(e.status)
        is Md5MismatchException -> "md5_mismatch"
        is OutOfMemoryError -> "oom"
        else -> "init_error"
    }

    private fun closeSocket() { webSocket?.disconnect(); webSocket = null }

    // ---- model loading ------------------------------------------------------

    /**
     * Runs preflight, download, load and sample for each assigned runnable
     * model, reporting an event around each step. Returns true if at least one
     * adapter was loaded. Idempotent across reconnects via the [modelsLoaded]
     * guard.
     */
    private suspend fun loadModelsOnce(response: RegisterResponse): Boolean {
        // After the first completed load, later calls report whether a router exists and do not
        // download again.
        if (modelsLoaded) return router != null
        val guardrails = registrationSettings?.guardrails
        val resources = ResourceGate.Resources.probe(context)
        val runnable = response.slmConfig.filter {
            it.onDeviceInference && AdapterRegistry.find(resolveKind(it)) != null
        }
        if (runnable.isEmpty()) {
            errorReporter.reportError("No runnable on-device model in register response")
            return false
        }
        val configs = runnable.associateBy { it.modelId }
        val built = mutableListOf<SlmConfigStatus>()
        for (config in runnable) {
            // A model blocklisted by CrashGuard is skipped before download and reported as an
            // error status, like a preflight block.
            val preflight = if (crashGuard.isBlocklisted(config.modelId, config.modelVersion)) {
                ResourceGate.Block("model_blocklisted", "blocklisted after repeated crashes during load")
            } else {
                ResourceGate.evaluate(config, ResourceGate.STAGE_DOWNLOAD, resources, guardrails, resourcePolicy)
            }
            if (preflight != null) {
                reporter.report(EventType.GUARDRAIL_PREFLIGHT_BLOCKED, code = preflight.code,
                    message = preflight.message, modelId = config.modelId, modelVersion = config.modelVersion)
                built.add(SlmConfigStatus(config.modelId, config.modelVersion, STATUS_ERROR))
                continue
            }
            val status = runCatching {
                // The phase is recorded before each risky step, so a crash in this run is
                // attributed to the model and phase on the next boot.
                crashGuard.setPhase(PHASE_DOWNLOADING, config.modelId, config.modelVersion)
                reporter.report(EventType.MODEL_DOWNLOAD_STARTED, modelId = config.modelId, bytes = config.sizeBytes)
                val downloadStartedAt = System.currentTimeMillis()
                val files = modelDownloader.download(config)
                reporter.report(EventType.MODEL_DOWNLOAD_SUCCEEDED, modelId = config.modelId,
                    durationMs = System.currentTimeMillis() - downloadStartedAt, bytes = config.sizeBytes)
                // Second gate: re-probe resources after the download, before loading.
                ResourceGate.evaluate(config, ResourceGate.STAGE_LOAD, ResourceGate.Resources.probe(context), guardrails, resourcePolicy)?.let { block ->
                    reporter.report(EventType.GUARDRAIL_PREFLIGHT_BLOCKED, code = block.code,
                        message = block.message, modelId = config.modelId, modelVersion = config.modelVersion)
                    // Throwing sends this into getOrElse below, so a load-time block is also
                    // reported as a model failure with status error.
                    error("preflight_blocked:${block.code}")
                }
                val factory = AdapterRegistry.find(resolveKind(config))
                    ?: error("No engine for kind ${resolveKind(config)}")
                crashGuard.setPhase(PHASE_LOADING, config.modelId, config.modelVersion)
                reporter.report(EventType.MODEL_LOAD_STARTED, modelId = config.modelId)
                val loadStartedAt = System.currentTimeMillis()
                val adapter = factory.load(config, files) ?: error("No adapter built for ${config.modelId}")
                reporter.report(EventType.MODEL_LOAD_SUCCEEDED, modelId = config.modelId,
                    durationMs = System.currentTimeMillis() - loadStartedAt)
                config.sample?.let { sample ->
                    crashGuard.setPhase(PHASE_SAMPLING, config.modelId, config.modelVersion)
                    val result = adapter.runSample(sample) ?: SampleResult(false, 0L, true, "no sample result")
                    SafeLog.d(TAG, "Sample done", SafeLog.id("model", config.modelId),
                        SafeLog.flag("ok", result.ok), SafeLog.millis("took", result.processingTimeMs))
                    if (!result.provesReadiness()) {
                        reporter.report(EventType.MODEL_SAMPLE_FAILED, message = result.errorMessage,
                            modelId = config.modelId, durationMs = result.processingTimeMs)
                        // The adapter is closed before throwing because it has not been stored in
                        // adapters yet.
                        adapter.close()
                        error("Sample ${config.modelId} failed: ${result.errorMessage}")
                    }
                    reporter.report(EventType.MODEL_SAMPLE_SUCCEEDED, modelId = config.modelId,
                        durationMs = result.processingTimeMs)
                }
                // Only adapters that passed the sample are stored, so the router never sees an
                // adapter that failed its sample. One left by a cancelled earlier pass is closed.
                adapters.put(config.modelId, adapter)?.close()
                STATUS_IDLE
            }.getOrElse { e ->
                // A cancelled connect (background, a newer connect, stop()) is no model failure:
                // the phase goes back to boot and the cancellation ends this pass, so the next
                // connect loads every model again.
                if (!coroutineContext.isActive) crashGuard.setPhase(PHASE_BOOT)
                coroutineContext.ensureActive()
                reporter.report(mapModelFailureType(e), code = mapModelFailureCode(e),
                    message = e.message, modelId = config.modelId)
                errorReporter.reportError("Failed to load ${config.modelId}: ${e.message}")
                STATUS_ERROR
            }
            built.add(SlmConfigStatus(config.modelId, config.modelVersion, status))
        }
        // Success needs at least one adapter; otherwise modelsLoaded stays false and the next
        // connect tries loading again.
        if (adapters.isEmpty()) {
            errorReporter.reportError("All assigned models failed to load")
            return false
        }
        router = TaskRouter(adapters, configs, adapterLoader, reporter, customParamsHolder::get)
        statuses = built
        loadedConfigs = configs
        // The primary is the first runnable model, in register order, that loaded; onDegraded
        // keeps only this one.
        primaryModelId = runnable.firstOrNull { adapters.containsKey(it.modelId) }?.modelId
        modelsLoaded = true
        // Loading is done, so the phase goes back to boot until onReady marks the SDK running.
        crashGuard.setPhase(PHASE_BOOT)
        return true
    }

    /**
     * Starts the memory watchdog once (unless guardrails are disabled). The
     * budget is the device's total memory times the policy or served budget
     * fraction. It survives reconnects.
     */
    private fun startWatchdog() {
        // The null check keeps one watchdog across reconnects; shutdown sets it to null so a
        // start() can create a fresh one.
        if (watchdog != null || resourcePolicy.disableGuardrails) return
        val guardrails = registrationSettings?.guardrails ?: GuardrailConfig()
        val totalMem = ResourceGate.Resources.probe(context).totalMemBytes
        // A host fraction overrides the served one. Example: 8 GB total memory and a fraction of
        // 0.5 give a 4 GB budget.
        val fraction = resourcePolicy.memoryBudgetFraction ?: guardrails.budgetFraction()
        val newWatchdog = MemoryWatchdog(
            context,
            guardrails.watchdog,
            (totalMem * fraction).toLong(),
            { isForeground },
            { reporter.report(EventType.GUARDRAIL_PRESSURE_WARNING, code = "memory_pressure") },
            ::onDegraded,
            ::onRecovered,
            { code -> initiateShutdown(code, guardrail = true, teardown = false) },
            scope,
        )
        newWatchdog.start()
        watchdog = newWatchdog
    }

    /**
     * Memory pressure: gate new tasks, report an error status, evict every
     * model except the primary one and notify the host.
     */
    internal fun onDegraded() {
        router?.gate("degraded")
        runCatching { webSocket?.sendStatus(STATUS_ERROR) }
        val primary = primaryModelId
        // The keys are copied before removal so the map is not changed while it is being filtered.
        adapters.keys.filter { it != primary }.toList().forEach { id ->
            runCatching { adapters.remove(id)?.close() }
            reporter.report(EventType.MODEL_EVICTED, code = "memory_pressure", modelId = id)
        }
        reporter.report(EventType.GUARDRAIL_DEGRADED, code = "memory_pressure")
        runCatching { listener?.onDegraded("memory_pressure") }
    }

    /** Pressure released: reopen the gate, report idle and notify the host. */
    internal fun onRecovered() {
        router?.ungate()
        runCatching { webSocket?.sendStatus(STATUS_IDLE) }
        runCatching { listener?.onRecovered() }
    }

    /**
     * Refusal backoff from the policy, based on the latest register
     * settings' device timeout interval, plus jitter.
     */
    private fun refusalRetryMs(): Long {
        val policy = connectionPolicy
        return policy.onRefusalRetryMs(registrationSettings?.device_timeout_interval_seconds) +
            Random.nextLong(0L, policy.jitterMs() + 1L)
    }

    private suspend fun register(): Result<RegisterResponse> = runCatching {
        val params = customParamsHolder.get()
        api.register(RegisterRequest(
            deviceId = getDeviceId(), sdkVersion = "android-0.2.0", env = env,
            cachedModels = modelDownloader.getDownloadedModels(),
            device = DeviceInfoBuilder(context).build(),
            custParam1 = params["cust_param1"],
            custParam2 = params["cust_param2"],
            custParam3 = params["cust_param3"],
        ))
    }

    private fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("pelromex", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: run {
            val newId = UUID.randomUUID().toString()
            // apply() writes asynchronously; later calls in this process read the same id from the
            // in-memory prefs.
            prefs.edit().putString("device_id", newId).apply()
            newId
        }
    }

    companion object {
        private const val TAG = "PelroMexSdk"
        private const val DEFAULT_BASE_URL = "https://devices.service.example"
        private const val ENV_PRODUCTION = "production"

        private const val STATUS_IDLE = "idle"
        private const val STATUS_ERROR = "error"

        /** Upper bound of the random delay before a safety-net re-register. */
        private const val STALE_REREGISTER_JITTER_MS = 5_000L

        // Shutdown reasons.
        private const val REASON_HOST_STOP = "host_stop"
        private const val REASON_OOM = "oom"

        // CrashGuard phase identifiers.
        private const val PHASE_DOWNLOADING = "downloading"
        private const val PHASE_LOADING = "loading"
        private const val PHASE_SAMPLING = "sampling"
        private const val PHASE_BOOT = "boot"
        private const val PHASE_RUNNING = "running"
    }
}
