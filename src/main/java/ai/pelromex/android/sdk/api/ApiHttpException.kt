package ai.pelromex.android.sdk.api

import java.io.IOException

/** A non-2xx answer from the backend; [status] is the HTTP status code. */
internal class ApiHttpException(val status: Int) : IOException("HTTP $status")
