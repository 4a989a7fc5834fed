package ai.pelromex.android.sdk.telemetry

import ai.pelromex.android.sdk.Redact
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Batching, dedup, offline-buffer lifecycle-event pipeline:
 * in-memory queue flushed every [FLUSH_INTERVAL_MS] or when it reaches
 * [FLUSH_BATCH_SIZE], an immediate flush on an `error`/`fatal`-severity enqueue
 * (severity derived from the type table, never carried), dedup by `(type, code)`
 * within [DEDUP_WINDOW_MS] folding into the surviving event's `data.repeat`,
 * an offline buffer for failed deliveries, redacted messages, and an independent
 * [SESSION_EVENT_CAP] cap (SDK_SHUTDOWN carrying `data.capped` is enqueued once
 * when reached).
 *
 * [EventReporter.report] never throws into the caller: every flush runs on a
 * coroutine launched from the injected scope. When disabled, [report]/[flush] are
 * no-ops and no POST or timer ever fires.
 */
internal class EventReporter(
    private val context: EventContext,
    private val transport: EventTransport,
    private val storage: EventStorage,
    private val scope: CoroutineScope,
    private val enabled: Boolean = true,
    private val clock: () -> Long = { System.currentTimeMillis() },
    startTimer: Boolean = true,
) {
    companion object {
        const val FLUSH_INTERVAL_MS = 10_000L
        const val FLUSH_BATCH_SIZE = 20
        const val MAX_EVENTS_PER_REQUEST = 20
        const val SESSION_EVENT_CAP = 200
        const val DEDUP_WINDOW_MS = 30_000L
        const val MESSAGE_MAX_CHARS = 256

        // Domain value -> wire JSON (number -> number, bool -> bool, everything
        // else -> string). Used only for the small synthetic `data` objects the
        // reporter itself builds (dedup `repeat`, cap marker).
        private fun jsonOf(vararg pairs: Pair<String, Any>): JsonObject = JsonObject(
            pairs.associate { (key, value) ->
                key to when (value) {
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }
        )
    }

    // A queued event: the stable fields of a LifecycleEvent plus the dedup window
    // state (lastAt + repeat count). The derived severity is recomputed at flush,
    // never stored.
    private class MutableEvent(
        val eventId: String,
        val type: EventType,
        val ts: String,
        val seq: Long,
        val code: String?,
        val message: String?,
        val modelId: String?,
        val modelVersion: String?,
        val taskType: String?,
        val durationMs: Long?,
        val bytes: Long?,
        var data: JsonObject?,
        var lastAt: Long,
        var repeat: Int = 1,
    )

    private val lock = Any()
    private val queue = ArrayDeque<MutableEvent>()
    private val lastByTypeCode = HashMap<String, MutableEvent>()
    private var seq = 0L
    private var emittedCount = 0
    private var capped = false

    // Written by the host and read from delivery coroutines on other threads.
    @Volatile
    private var sessionKey: String? = null

    init {
        if (enabled) {
            // Reload events a previous process buffered offline.
            val stored = storage.load()
            if (stored.isNotEmpty()) {
                // Storage is cleared before requeueing. A later failed delivery then re-saves
                // these events once rather than on top of a stale copy.
                storage.save(emptyList())
                synchronized(lock) {
                    // Insert at the front so events from the previous process drain ahead of
                    // anything reported in this one.
                    queue.addAll(0, stored.map(::toMutable))
                }
            }

            if (startTimer) {
                scope.launch {
                    while (isActive) {
                        // The delay comes before the flush, so the first timed flush happens one
                        // interval after construction.
                        delay(FLUSH_INTERVAL_MS)
                        flush()
                    }
                }
            }
        }
    }

    /**
     * Sets (or clears, with null) the optional ingestion session key included as
     * the envelope's `sessionKey` on every delivery hereafter. Setting it on a
     * disabled reporter is harmless (flushes are no-ops).
     */
    fun setSessionKey(key: String?) {
        sessionKey = key
    }

    /**
     * Enqueues one lifecycle event. A full batch, an error/fatal event (derived
     * from the type table), or the session cap simply schedules a non-blocking
     * flush. No-op when disabled. The reporter applies [Redact] and the
     * [MESSAGE_MAX_CHARS] cap to [message].
     */
    fun report(
        type: EventType,
        code: String? = null,
        message: String? = null,
        modelId: String? = null,
        modelVersion: String? = null,
        taskType: String? = null,
        durationMs: Long? = null,
        bytes: Long? = null,
        data: JsonObject? = null,
    ) {
        // Nothing may throw into host code.
        runCatching {
            // A non-local return from the inline runCatching lambda, which exits report entirely.
            if (!enabled) return

            var shouldFlush = false
            synchronized(lock) {
                // The cap counts enqueued events only; folded repeats do not raise emittedCount.
                // Once the cap is reached, every later report is dropped. The SDK_SHUTDOWN marker
                // is enqueued exactly once and flushed at once.
                if (emittedCount >= SESSION_EVENT_CAP) {
                    if (!capped) {
                        capped = true
                        enqueue(
                            type = EventType.SDK_SHUTDOWN,
                            code = "unknown",
                            data = jsonOf("capped" to true),
                        )
                        shouldFlush = true
                    }
                    return@synchronized
                }

                val now = clock()
                // A null code and an empty code give the same key, for example "type:". They dedup
                // together.
                val key = "${type.wire}:${code ?: ""}"
                val prior = lastByTypeCode[key]
                // The window slides, because lastAt moves to each folded occurrence. Example:
                // prior.lastAt = 1_000. A repeat at 30_999 folds in. A repeat at 31_000 is
                // enqueued as a new event.
                if (prior != null && now - prior.lastAt < DEDUP_WINDOW_MS) {
                    // Inside the window: fold into the surviving event, don't enqueue.
                    prior.repeat += 1
                    // This replaces any caller-supplied data on the survivor. repeat counts every
                    // occurrence, so the third report of a key makes it {"repeat": 3}.
                    prior.data = jsonOf("repeat" to prior.repeat)
                    prior.lastAt = now
                    return@synchronized
                }

                val event = enqueue(type, code, message, modelId, modelVersion, taskType, durationMs, bytes, data)
                lastByTypeCode[key] = event

                // Severity is derived from the type and code together, so the same type can
                // trigger an immediate flush for some codes and not others.
                val severity = EventType.severityFor(type, code)
                shouldFlush = queue.size >= FLUSH_BATCH_SIZE ||
                    severity == EventSeverity.ERROR ||
                    severity == EventSeverity.FATAL
            }
            // Runs after the lock is released; flush takes the lock itself inside drainBatch.
            if (shouldFlush) flush()
        }
    }

    /**
     * Flushes the current batch. When disabled, or when the queue is empty, is a
     * no-op and fires no POST.
     */
    fun flush() {
        // Guarded so that no failure escapes into the host.
        runCatching {
            if (!enabled) return
            val batch = drainBatch() ?: return
            // Delivery runs on its own coroutine, so the caller never waits on the network.
            scope.launch { deliver(batch) }
        }
    }

    /**
     * Final drain before the runtime stops, delivered without cancellation. On
     * failure the batch is stored for replay on the next instance's startup. A
     * no-op when disabled.
     */
    suspend fun flushBeforeStop() {
        if (!enabled) return
        // Every batch is drained, not only the first FLUSH_BATCH_SIZE events.
        while (true) {
            val batch = drainBatch() ?: return
            // NonCancellable lets the post and any offline save finish even if the caller's scope
            // is being cancelled during shutdown.
            withContext(NonCancellable) { deliver(batch) }
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    // Takes up to FLUSH_BATCH_SIZE events off the queue and returns them wired,
    // keeping `lastByTypeCode` consistent (a survivor flushed out of its window is a
    // fresh occurrence). Null when there is nothing to drain.
    private fun drainBatch(): List<LifecycleEvent>? = synchronized(lock) {
        if (queue.isEmpty()) return@synchronized null
        // Takes at most FLUSH_BATCH_SIZE per call. With 45 queued, 20 are sent and 25 wait for the
        // next flush or timer tick.
        List(minOf(queue.size, FLUSH_BATCH_SIZE)) {
            val m = queue.removeFirst()
            val key = "${m.type.wire}:${m.code ?: ""}"
            // Identity check: only clear the dedup entry if it still points at this exact event. A
            // newer survivor for the same key stays, so later repeats keep folding into it.
            if (lastByTypeCode[key] === m) lastByTypeCode.remove(key)
            toWire(m)
        }
    }

    // Posts [batch]; persists it for a later retry when delivery fails.
    private suspend fun deliver(batch: List<LifecycleEvent>) {
        val request = EventEnvelope(
            deviceId = context.deviceId,
            sessionId = context.sessionId,
            sdkVersion = context.sdkVersion,
            edgeSdkType = context.edgeSdkType,
            platform = context.platform,
            sessionKey = sessionKey,
            events = batch,
        )
        // Any exception from the transport counts as a failed delivery and leads to the batch
        // being stored.
        val delivered = runCatching { transport.post(request) }.getOrDefault(false)
        // Load and append run under the lock. This stops two failing deliveries from racing, where
        // one would overwrite the other's saved batch.
        if (!delivered) synchronized(lock) { storage.save(storage.load() + batch) }
    }

    // Appends a new event, assigning its id, numeric seq, ISO timestamp, and
    // applying redaction + message cap.
    private fun enqueue(
        type: EventType,
        code: String?,
        message: String? = null,
        modelId: String? = null,
        modelVersion: String? = null,
        taskType: String? = null,
        durationMs: Long? = null,
        bytes: Long? = null,
        data: JsonObject? = null,
    ): MutableEvent {
        val mutable = MutableEvent(
            eventId = UUID.randomUUID().toString(),
            type = type,
            ts = Instant.ofEpochMilli(clock()).toString(),
            seq = seq++,
            code = code,
            message = message?.let(Redact::message)?.take(MESSAGE_MAX_CHARS),
            modelId = modelId,
            modelVersion = modelVersion,
            taskType = taskType,
            durationMs = durationMs,
            bytes = bytes,
            data = data,
            lastAt = clock(),
        )
        queue.addLast(mutable)
        emittedCount += 1
        return mutable
    }

    private fun toWire(event: MutableEvent): LifecycleEvent = LifecycleEvent(
        eventId = event.eventId,
        type = event.type.wire,
        ts = event.ts,
        seq = event.seq,
        severity = EventType.severityFor(event.type, event.code).wire,
        code = event.code,
        message = event.message,
        modelId = event.modelId,
        modelVersion = event.modelVersion,
        taskType = event.taskType,
        durationMs = event.durationMs,
        bytes = event.bytes,
        data = event.data,
    )

    // A wire type with no matching entry is read back as SDK_INIT_STARTED. lastAt = 0 because
    // reloaded events are never registered in lastByTypeCode.
    private fun toMutable(event: LifecycleEvent): MutableEvent = MutableEvent(
        eventId = event.eventId,
        type = EventType.entries.firstOrNull { it.wire == event.type } ?: EventType.SDK_INIT_STARTED,
        ts = event.ts,
        seq = event.seq,
        code = event.code,
        message = event.message,
        modelId = event.modelId,
        modelVersion = event.modelVersion,
        taskType = event.taskType,
        durationMs = event.durationMs,
        bytes = event.bytes,
        data = event.data,
        lastAt = 0,
    )
}
