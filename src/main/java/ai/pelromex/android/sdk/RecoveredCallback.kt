package ai.pelromex.android.sdk

/** Watchdog callback for recovery. */
internal fun PelroMexSdk.recoveredCallback(): () -> Unit = ::onRecovered
