package ai.pelromex.android.sdk.adapter.onnx

import ai.pelromex.android.sdk.adapter.AdapterRegistry

/**
 * Registers the on-device ONNX Runtime engine with [AdapterRegistry] by adding an
 * [OnnxAdapterFactory].
 *
 * ```
 * OnnxEngine.register()
 * ```
 */
object OnnxEngine {
    fun register() {
        // Each call builds a new factory; the registry keeps only the first one of its class.
        AdapterRegistry.register(OnnxAdapterFactory())
    }
}
