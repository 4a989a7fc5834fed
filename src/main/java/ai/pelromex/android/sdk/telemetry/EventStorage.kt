/*
 * Abstracts persistence of lifecycle events as whole lists, read back by load and written by save.
 */
package ai.pelromex.android.sdk.telemetry

internal interface EventStorage {
    fun load(): List<LifecycleEvent>

    fun save(events: List<LifecycleEvent>)
}
