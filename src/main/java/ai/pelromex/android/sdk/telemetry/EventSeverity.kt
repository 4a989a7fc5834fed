package ai.pelromex.android.sdk.telemetry

/**
 * Event severity levels; [wire] holds the lowercase string form of each level.
 */
internal enum class EventSeverity(val wire: String) {
    /**
     * Wire strings are fixed, so renaming a constant leaves the serialized value unchanged.
     */
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
    FATAL("fatal"),
}
