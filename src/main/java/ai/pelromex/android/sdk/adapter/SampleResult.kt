/*
 * Outcome of a sample run, with timing and optional error details.
 */
package ai.pelromex.android.sdk.adapter

data class SampleResult(
    val ok: Boolean,
    val processingTimeMs: Long,
    val error: Boolean,
    val errorMessage: String? = null,
)
