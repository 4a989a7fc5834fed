package ai.pelromex.android.sdk.adapter.gguf

import ai.pelromex.android.sdk.adapter.AdapterRegistry

import android.util.Log

/**
 * Entry point for the embedded GGUF (llama.cpp) on-device engine.
 *
 * [register] adds the GGUF backend to [AdapterRegistry] only when the
 * llama.cpp native library is available; otherwise [GgufEngine] no-ops and
 * GGUF models run via the cloud fallback.
 */
object GgufEngine {

    private const val TAG = "GgufEngine"

    /** Register the GGUF backend with [AdapterRegistry] if the native library is available. */
    fun register() {
        // Availability is checked only when register runs. If the library is missing, no factory
        // is added and GGUF models are not served on-device.
        if (LlamaRuntime.isAvailable()) {
            AdapterRegistry.register(GgufAdapterFactory())
        } else {
            Log.i(TAG, "llama.cpp native library not bundled; GGUF models run via cloud fallback")
        }
    }
}
