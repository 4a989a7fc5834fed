package ai.pelromex.android.sdk

import kotlinx.coroutines.delay

/** Coroutine body for [PelroMexSdk.launchConnect]. */
internal class LaunchConnectTask(
    private val delayMs: Long,
    private val sdk: PelroMexSdk,
    private val epoch: Int,
) {
    suspend fun run() {
        // A zero or negative delay skips suspension, so the foreground and epoch checks run at
        // once.
        if (delayMs > 0) delay(delayMs)
        // Re-check after the delay: the app may have left the foreground,
        // or connectEpoch may have moved on — either way this coroutine
        // must not connect.
        if (!sdk.isForeground || sdk.connectEpoch.get() != epoch) return
        sdk.connectFlow(epoch)
    }
}
