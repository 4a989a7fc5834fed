/*
 * Holds the native model handle from nativeLoad and passes it to the JNI generate and free calls.
 * A zero handle means loading failed or the runtime is closed. generate and close are
 * synchronized, so neither runs while the other is using the handle.
 */
package ai.pelromex.android.sdk.adapter.gguf

import java.io.File

/** JNI-backed [LlamaRuntime] implementation over a loaded GGUF model. */
class NativeLlamaRuntime(modelFile: File) : LlamaRuntime {

    private var handle: Long = nativeLoad(modelFile.absolutePath)

    init {
        check(handle != 0L) { "Failed to load GGUF model: ${modelFile.name}" }
    }

    @Synchronized
    override fun generate(prompt: String, maxNewTokens: Int): String {
        val h = handle
        check(h != 0L) { "llama.cpp runtime is already closed" }
        return nativeGenerate(h, prompt, maxNewTokens)
    }

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            nativeFree(handle)
            // Zeroing the handle makes a second close a no-op and makes later generate calls fail
            // the check.
            handle = 0L
        }
    }

    private external fun nativeLoad(path: String): Long
    private external fun nativeGenerate(handle: Long, prompt: String, maxNewTokens: Int): String
    private external fun nativeFree(handle: Long)
}
