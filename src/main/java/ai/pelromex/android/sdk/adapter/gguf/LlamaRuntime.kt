package ai.pelromex.android.sdk.adapter.gguf

import java.io.File

/**
 * Thin abstraction over the llama.cpp native runtime. Implemented by
 * [NativeLlamaRuntime] (JNI).
 */
interface LlamaRuntime : AutoCloseable {
    /** Generate text for [prompt], producing at most [maxNewTokens] tokens. */
    fun generate(prompt: String, maxNewTokens: Int): String

    companion object {
        /** Name of the native library, loaded if present. */
        const val NATIVE_LIB = "pelromex_llama"

        /**
         * Whether the native runtime is bundled and loadable in this process.
         * Evaluated once when the companion is initialized.
         */
        val isAvailable: Boolean = runCatching { System.loadLibrary(NATIVE_LIB) }.isSuccess

        /** Open a [LlamaRuntime] backed by the native library. */
        fun open(modelFile: File): LlamaRuntime {
            // Fails fast instead of hitting an unlinked native method when the library did not
            // load.
            check(isAvailable) { "llama.cpp native library ('$NATIVE_LIB') is not bundled in this build" }
            return NativeLlamaRuntime(modelFile)
        }
    }
}
