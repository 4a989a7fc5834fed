package ai.pelromex.android.sdk

/** Watchdog callback for a degraded state. */
internal fun PelroMexSdk.degradedCallback(): () -> Unit = ::onDegraded
