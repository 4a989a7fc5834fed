package ai.pelromex.android.sdk

/** Receives the SDK's error messages: logged locally, reported remotely, or both. */
interface ErrorReporter {
    /**
     * The SDK calls this with a readable message on register and model-load failures.
     */
    fun reportError(message: String)
}
