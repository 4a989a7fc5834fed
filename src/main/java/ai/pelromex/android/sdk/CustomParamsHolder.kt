package ai.pelromex.android.sdk

/**
 * Per-device custom params, replaced as a whole; readers always see a complete snapshot, so it is
 * safe across threads.
 */
internal class CustomParamsHolder(initial: Map<String, String>) {
    /**
     * toMap() copies, so later changes to the caller's map never reach readers.
     */
    @Volatile private var params: Map<String, String> = initial.toMap()

    fun get(): Map<String, String> = params

    fun set(map: Map<String, String>) { params = map.toMap() }

    fun clear() { params = emptyMap() }
}
