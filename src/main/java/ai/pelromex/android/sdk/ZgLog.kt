package ai.pelromex.android.sdk

import android.util.Log

/**
 * The SDK's debug console: writes to [android.util.Log] only while enabled (off by default).
 * Callers go through [SafeLog], which redacts every value first.
 */
internal object ZgLog {
    @Volatile private var on = false

    val enabled: Boolean get() = on

    fun setEnabled(enabled: Boolean) { on = enabled }

    fun d(tag: String, msg: String) { if (on) Log.d(tag, msg) }
    fun i(tag: String, msg: String) { if (on) Log.i(tag, msg) }
    fun w(tag: String, msg: String) { if (on) Log.w(tag, msg) }
    fun e(tag: String, msg: String) { if (on) Log.e(tag, msg) }
}
