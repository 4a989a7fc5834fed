package ai.pelromex.android.sdk

/**
 * Flushes the pending event reports before the SDK stops.
 */
internal suspend fun PelroMexSdk.flushReporterBeforeStop() {
    // Suspends until the reporter's flush completes, so callers can stop only afterwards.
    reporter.flushBeforeStop()
}
