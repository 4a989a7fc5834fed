/*
 * Holds three string constants, each naming a kind of model file.
 */
package ai.pelromex.android.sdk.api.model

object ModelFileType {
    const val MODEL = "model"
    const val TOKENIZER = "tokenizer"
    const val CONFIG = "config"
}
