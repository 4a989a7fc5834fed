package ai.pelromex.android.sdk.telemetry

/**
 * Error-code builders for telemetry events.
 */
internal object ErrorCodes {

    /** Builds `http_<status>` from an HTTP status code. */
    fun http(status: Int): String = "http_$status"

    /** Builds `close_<code>` from a close code. */
    fun close(code: Int): String = "close_$code"
}
