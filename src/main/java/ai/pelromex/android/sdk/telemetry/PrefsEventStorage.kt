package ai.pelromex.android.sdk.telemetry

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * SharedPreferences-backed [EventStorage]: the buffer survives app kills and
 * process restarts, not just a clean in-process resume.
 *
 * The whole buffer is stored under a single key as a JSON array of
 * [LifecycleEvent], bounded to the most recent 100 events.
 *
 * All operations are best-effort: a storage failure (or corrupt data) never
 * throws into the caller; a failed load yields an empty list.
 */
internal class PrefsEventStorage(context: Context) : EventStorage {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        // Unknown fields are skipped so data written with extra fields still loads.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override fun load(): List<LifecycleEvent> = runCatching {
        // A missing key means nothing was ever saved, so the buffer starts empty.
        val raw = prefs.getString(KEY_BUFFER, null) ?: return emptyList()
        // Any decode failure, such as corrupt JSON or a changed schema, falls through to an empty
        // list and discards the stored buffer.
        json.decodeFromString(ListSerializer(LifecycleEvent.serializer()), raw)
    }.getOrElse { emptyList() }

    override fun save(events: List<LifecycleEvent>) {
        runCatching {
            // Only the most recent events are persisted; older ones are dropped.
            val toWrite = if (events.size > MAX_LIFECYCLE_EVENTS) {
                // For example, 130 events keep the last 100, dropping the 30 oldest.
                events.takeLast(MAX_LIFECYCLE_EVENTS)
            } else {
                events
            }
            // The write is committed synchronously, so it is on disk before save returns.
            prefs.edit(commit = true) {
                putString(KEY_BUFFER, json.encodeToString(ListSerializer(LifecycleEvent.serializer()), toWrite))
            }
        }
        // Best-effort: a storage failure is silently ignored.
    }

    companion object {
        private const val PREFS_NAME = "pelromex_events"
        private const val KEY_BUFFER = "buffer"
        private const val MAX_LIFECYCLE_EVENTS = 100
    }
}
