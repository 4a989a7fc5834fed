/*
 * Downloads each required file of a model config into app-private storage and checks every file
 * against its expected MD5. download sends each file through downloadFile and returns a map from
 * file type to local File. It records the model id and version in shared preferences only after
 * all files succeed. downloadFile skips the network when an existing copy already matches, and
 * deletes a fresh copy that fails the check. localFile keeps every path inside the models
 * directory.
 */
package ai.pelromex.android.sdk.download

import ai.pelromex.android.sdk.SafeLog
import ai.pelromex.android.sdk.api.model.CachedModel
import ai.pelromex.android.sdk.api.model.ModelConfig
import ai.pelromex.android.sdk.api.model.ModelFile
import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ModelDownloader(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * Opened on first use rather than when the downloader is built.
     */
    private val prefs by lazy { context.getSharedPreferences("pelromex_models", Context.MODE_PRIVATE) }

    fun getDownloadedModels(): List<CachedModel> {
        val raw = prefs.getStringSet(KEY_DOWNLOADED, emptySet()) ?: emptySet()
        // Entries are stored as "<modelId>|<modelVersion>"
        return raw.mapNotNull { entry ->
            val parts = entry.split(DELIMITER, limit = 2)
            // An entry without the delimiter is dropped. With limit 2, a version that contains "|"
            // stays whole, so "m|1|b" gives id "m" and version "1|b".
            if (parts.size == 2) CachedModel(parts[0], parts[1]) else null
        }
    }

    fun download(config: ModelConfig): Map<String, File> {
        // With no required files, the call needs no modelUrl and records nothing.
        if (config.requiredFiles.isEmpty()) return emptyMap()
        val baseUrl = config.modelUrl
            ?: throw IOException("Missing modelUrl for ${config.modelId}; cannot download required files")

        // Any failure throws before persistDownloaded, so a partly downloaded model is never
        // recorded. If two files share a type, the later one wins in the map.
        val result = config.requiredFiles.associate { file ->
            file.type to downloadFile(config.modelId, baseUrl, file)
        }
        persistDownloaded(config.modelId, config.modelVersion)
        return result
    }

    private fun persistDownloaded(modelId: String, modelVersion: String) {
        // Copied into a new set because the set from getStringSet must not be modified. Re-adding
        // the same pair leaves it unchanged.
        val existing = prefs.getStringSet(KEY_DOWNLOADED, emptySet()).orEmpty().toMutableSet()
        existing += "$modelId$DELIMITER$modelVersion"
        prefs.edit().putStringSet(KEY_DOWNLOADED, existing).apply()
    }

    private fun downloadFile(modelId: String, baseUrl: String, file: ModelFile): File {
        val target = localFile(modelId, file.name)
        if (target.exists()) {
            val localMd5 = md5(target)
            if (localMd5 == file.md5) {
                SafeLog.d(TAG, "Skipping download, md5 matches", SafeLog.id("file", file.name))
                return target
            }
            SafeLog.d(
                TAG,
                "Re-downloading, md5 mismatch",
                SafeLog.id("file", file.name),
                SafeLog.id("expected", file.md5),
                SafeLog.id("found", localMd5)
            )
        }

        // Slashes are trimmed so exactly one joins the parts, e.g. "a/" and "/b.bin" give
        // "a/b.bin".
        val url = "${baseUrl.trimEnd('/')}/${file.name.trimStart('/')}"
        SafeLog.d(TAG, "Downloading", SafeLog.url("from", url))
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw DownloadHttpException(response.code, file.name)
            FileOutputStream(target).use { out -> response.body!!.byteStream().copyTo(out) }
        }

        val actualMd5 = md5(target)
        if (actualMd5 != file.md5) {
            // Deleted so the next call downloads again instead of reusing a bad file.
            target.delete()
            throw Md5MismatchException(file.name, file.md5, actualMd5)
        }
        SafeLog.d(TAG, "Downloaded", SafeLog.id("file", file.name), SafeLog.bytes("size", target.length()))
        return target
    }

    private fun localFile(modelId: String, fileName: String): File {
        // Only the last segment is kept, e.g. "x/y/w.bin" becomes "w.bin".
        val safeName = fileName.substringAfterLast('/')
        val baseDir = File(context.filesDir, "pelromex/models").canonicalFile
        // Canonical paths collapse "..", so a modelId like "../x" resolves outside baseDir and
        // require throws IllegalArgumentException.
        val resolved = File(baseDir, "$modelId/$safeName").canonicalFile
        // Reject paths that resolve outside the models directory
        require(resolved.path == baseDir.path || resolved.path.startsWith(baseDir.path + File.separator)) {
            "Resolved model path escapes base directory: $resolved"
        }
        resolved.parentFile?.mkdirs()
        return resolved
    }

    companion object {
        private const val TAG = "ModelDownloader"
        private const val KEY_DOWNLOADED = "downloaded_models"
        private const val DELIMITER = "|"
    }
}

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
    // Each byte becomes two lowercase hex digits, 32 characters in all, and the checks above
    // compare this string with the expected one case-sensitively.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
