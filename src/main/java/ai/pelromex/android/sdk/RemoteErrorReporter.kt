/*
 * Passes each error message to a delegate reporter, console logging by default, and then to
 * telemetry.
 */
package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.telemetry.EventReporter
import ai.pelromex.android.sdk.telemetry.EventType

internal class RemoteErrorReporter(
    private val reporter: EventReporter,
    private val delegate: ErrorReporter = ConsoleErrorReporter()
) : ErrorReporter {

    override fun reportError(message: String) {
        delegate.reportError(message)
        // Every message is filed as SDK_INIT_FAILED with model id unknown.
        reporter.report(type = EventType.SDK_INIT_FAILED, modelId = "unknown",
            message = message)
    }
}
