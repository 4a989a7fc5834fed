/*
 * Signals a download that ended with a non-success HTTP status, keeping that status code.
 */
package ai.pelromex.android.sdk.download

import java.io.IOException

internal class DownloadHttpException(
    val status: Int,
    fileName: String
) : IOException("Download failed for $fileName: HTTP $status")
