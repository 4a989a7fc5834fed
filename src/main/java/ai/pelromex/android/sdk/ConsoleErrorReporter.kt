/*
 * Logs each reported error message at error level under tag ErrorReporter.
 */
package ai.pelromex.android.sdk

import android.util.Log

class ConsoleErrorReporter : ErrorReporter {
    override fun reportError(message: String) {
        Log.e("ErrorReporter", message)
    }
}
