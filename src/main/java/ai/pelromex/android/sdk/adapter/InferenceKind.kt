/*
 * Trims a config's inference kind; null when missing or blank.
 */
package ai.pelromex.android.sdk.adapter

import ai.pelromex.android.sdk.api.model.ModelConfig

fun resolveKind(config: ModelConfig): String? = config.inferenceKind?.trim()?.takeIf { it.isNotEmpty() }
