package ai.pelromex.android.sdk

/** Flushes pending telemetry events. */
internal suspend fun flushBeforeStop(sdk: PelroMexSdk) {
    // Suspends until the reporter's flush finishes; callers needing a guaranteed flush should
    // await this.
    sdk.reporter.flushBeforeStop()
}
