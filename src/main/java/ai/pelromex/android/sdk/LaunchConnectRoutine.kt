package ai.pelromex.android.sdk

import kotlinx.coroutines.delay

/** Connects after an optional delay, unless the attempt went stale in the meantime. */
internal suspend fun launchConnectRoutine(delayMs: Long, sdk: PelroMexSdk, attemptEpoch: Int) {
    if (delayMs > 0) delay(delayMs)
    // A newer connect attempt bumps the epoch, so this older attempt does nothing after its delay.
    if (sdk.isForeground && !sdk.authStopped.get() && sdk.connectEpoch.get() == attemptEpoch) sdk.connectFlow(attemptEpoch)
}
