package ai.pelromex.android.sdk

/**
 * Host-side model resource policy. Every field is optional: a null value leaves the served
 * guardrail (or the SDK default) in force.
 *
 * @param memoryBudgetFraction fraction of total RAM models may use; overrides the served one.
 * @param maxModelBytes flat cap on a model's size in bytes.
 * @param disableGuardrails turns every memory, storage and battery guardrail off (lab use only).
 */
data class ResourcePolicy(
    val memoryBudgetFraction: Double? = null,
    val maxModelBytes: Long? = null,
    val disableGuardrails: Boolean = false,
)
