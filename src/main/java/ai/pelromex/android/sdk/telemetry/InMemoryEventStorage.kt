package ai.pelromex.android.sdk.telemetry

/**
 * In-memory storage that keeps at most the last 100 saved events.
 */
internal class InMemoryEventStorage(initial: List<LifecycleEvent> = emptyList()) : EventStorage {
    private var events: List<LifecycleEvent> = initial

    override fun load(): List<LifecycleEvent> = events

    override fun save(events: List<LifecycleEvent>) {
        // The newest 100 events are kept. Saving 150 keeps events 51 to 150, and a list of 100 or
        // fewer is stored as given.
        this.events = if (events.size > 100) events.takeLast(100) else events
    }
}
