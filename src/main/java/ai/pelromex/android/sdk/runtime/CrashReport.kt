package ai.pelromex.android.sdk.runtime

/**
 * A crash code and the runtime phase it happened in, with the model that was involved
 * and the model that got blocklisted because of it, if any.
 */
internal data class CrashReport(
  val code: String,
  val phase: String,
  val modelId: String?,
  val modelVersion: String?,
  val blocklistedModel: String?,
)
