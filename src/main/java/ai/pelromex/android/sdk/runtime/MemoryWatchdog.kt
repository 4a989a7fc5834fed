package ai.pelromex.android.sdk.runtime

import ai.pelromex.android.sdk.api.model.WatchdogConfig
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tiered memory controller: utilization is the native heap allocated size
 * (android.os.Debug.getNativeHeapAllocatedSize) measured against [budgetBytes].
 *
 * Defaults: 70% warn, 85% degrade, 95% shutdown with reason "memory_pressure";
 * recovery once at or below 60% for 60s. onTrimMemory maps COMPLETE to an immediate
 * emergency shutdown, RUNNING_CRITICAL to degrade and RUNNING_LOW to warn.
 * Sampling only runs while the app is in the foreground.
 */
internal class MemoryWatchdog(
  private val context: Context,
  config: WatchdogConfig?,
  budgetBytes: Long,
  private val isForeground: () -> Boolean,
  private val onWarn: () -> Unit,
  private val onDegrade: () -> Unit,
  private val onRecover: () -> Unit,
  private val onEmergency: (reason: String) -> Unit,
  private val scope: CoroutineScope,
) {
  private val ladder = WatchdogLadder(
    warnPct = config?.warnPct ?: 0.70,
    degradePct = config?.degradePct ?: 0.85,
    shutdownPct = config?.shutdownPct ?: 0.95,
    recoverPct = config?.recoverPct ?: 0.60,
    recoverHoldMs = config?.recoverHoldMs ?: 60_000L,
    budgetBytes = budgetBytes,
  )
  private val sampleMs = config?.sampleMs ?: 10_000L
  private var samplerJob: Job? = null

  fun start() {
    // Registered on the application context so the callbacks do not hold an activity; failures are
    // ignored.
    runCatching { context.applicationContext.registerComponentCallbacks(callbacks) }
    samplerJob = scope.launch {
      while (isActive) {
        // Waits before the first sample, so nothing is measured until sampleMs has passed.
        delay(sampleMs)
        // Background time is skipped, but the loop keeps running so sampling resumes on return to
        // the foreground.
        if (isForeground()) {
          // A failed sample is dropped and the next tick tries again.
          runCatching { sample() }
        }
      }
    }
  }

  fun stop() {
    samplerJob?.cancel()
    samplerJob = null
    runCatching { context.applicationContext.unregisterComponentCallbacks(callbacks) }
  }

  private fun sample() {
    val memoryInfo = ActivityManager.MemoryInfo()
    context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memoryInfo)
    act(ladder.onSample(Debug.getNativeHeapAllocatedSize(), memoryInfo.lowMemory, System.currentTimeMillis()))
  }

  private fun act(action: WatchdogLadder.Action?) {
    // Only a real change of tier fires a callback; the ladder may swallow a repeated or
    // out-of-order action and return null.
    val firing = ladder.transition(action ?: return, System.currentTimeMillis()) ?: return
    when (firing) {
      WatchdogLadder.Action.WARN -> onWarn()
      WatchdogLadder.Action.DEGRADE -> onDegrade()
      WatchdogLadder.Action.RECOVER -> onRecover()
      WatchdogLadder.Action.SHUTDOWN -> onEmergency("memory_pressure")
    }
  }

  private val callbacks = object : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    // Treated like a critical trim: degrade, not shutdown.
    @Deprecated("ComponentCallbacks2 requires it")
    override fun onLowMemory() {
      act(WatchdogLadder.Action.DEGRADE)
    }

    override fun onTrimMemory(level: Int) {
      when {
        // COMPLETE and above shut down; of the lower levels only the two running-pressure ones act,
        // since UI_HIDDEN, BACKGROUND and MODERATE come with routine backgrounding.
        level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE ->
          onEmergency("memory_pressure")
        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ->
          act(WatchdogLadder.Action.DEGRADE)
        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ->
          act(WatchdogLadder.Action.WARN)
      }
    }
  }
}
