/*
 * Signals a downloaded file whose MD5 digest differs from the one the config expects.
 */
package ai.pelromex.android.sdk.download

import java.io.IOException

internal class Md5MismatchException(
    fileName: String,
    expected: String?,
    actual: String
) : IOException("MD5 mismatch for $fileName: expected=$expected, actual=$actual")
