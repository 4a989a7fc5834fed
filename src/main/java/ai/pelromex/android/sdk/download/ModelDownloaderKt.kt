@file:JvmName("ModelDownloaderKt")

package ai.pelromex.android.sdk.download

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal fun md5(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(8192)
    FileInputStream(file).use { input ->
        var bytes = input.read(buffer)
        while (bytes != -1) {
            digest.update(buffer, 0, bytes)
            bytes = input.read(buffer)
        }
    }
    // Two lowercase hex digits per byte give a 32-character string, compared as is with the
    // expected value.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
