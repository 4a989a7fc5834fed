package ai.pelromex.android.sdk

/** Supplies the current custom params when models are loaded. */
internal fun customParamsGetter(holder: CustomParamsHolder): () -> Map<String, String> = holder::get
