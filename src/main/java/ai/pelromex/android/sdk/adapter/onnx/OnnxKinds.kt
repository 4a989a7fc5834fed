/*
 * Lists the inferenceKind strings this engine accepts; the factory trims and lowercases the
 * configured kind before checking it against ALL.
 */
package ai.pelromex.android.sdk.adapter.onnx

/**
 * The `inferenceKind` strings this engine implements; [ALL] also defines the
 * [OnnxAdapterFactory] capabilities.
 */
object OnnxKinds {
    const val SEQUENCE_CLASSIFICATION = "sequence_classification"
    const val ZERO_SHOT_CLASSIFICATION = "zero_shot_classification"
    const val TOKEN_CLASSIFICATION = "token_classification"
    const val QUESTION_ANSWERING = "question_answering"
    const val TEXT_EMBEDDING = "text_embedding"
    const val FILL_MASK = "fill_mask"

    /**
     * Order does not matter, because OnnxAdapter.run matches a kind by value.
     */
    val ALL = listOf(
        SEQUENCE_CLASSIFICATION,
        ZERO_SHOT_CLASSIFICATION,
        TOKEN_CLASSIFICATION,
        QUESTION_ANSWERING,
        TEXT_EMBEDDING,
        FILL_MASK,
    )
}
