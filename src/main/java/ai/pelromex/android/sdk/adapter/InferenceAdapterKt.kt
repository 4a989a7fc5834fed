@file:JvmName("InferenceAdapterKt")

package ai.pelromex.android.sdk.adapter

// A sample run proves readiness only when it succeeded and reported no error.
fun SampleResult.provesReadiness(): Boolean = ok && !error
