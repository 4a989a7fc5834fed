package ai.pelromex.android.sdk.adapter.gguf

import ai.pelromex.android.sdk.SafeLog
import ai.pelromex.android.sdk.adapter.AdapterRegistry

/** Registers the GGUF / llama.cpp engine when the native library is bundled. */
object GgufEngine {
    private const val TAG = "GgufEngine"

    /** Register the GGUF adapter factory, unless the native runtime is absent. */
    fun register() {
        // Without the native library no factory is registered, so GGUF configs never reach this
        // adapter.
        if (LlamaRuntime.isAvailable) {
            AdapterRegistry.register(GgufAdapterFactory())
        } else {
            SafeLog.i(TAG, "llama.cpp native library not bundled; GGUF models run via cloud fallback")
        }
    }
}
