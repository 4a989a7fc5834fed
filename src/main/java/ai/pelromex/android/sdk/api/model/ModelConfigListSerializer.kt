/*
 * Wraps LenientListSerializer as a single object serializer for ModelConfig lists, with
 * descriptor, serialize and deserialize all forwarding to one shared delegate.
 */
package ai.pelromex.android.sdk.api.model

import ai.pelromex.android.sdk.api.LenientListSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializer for lists of [ModelConfig], delegating to [LenientListSerializer]. */
internal object ModelConfigListSerializer : KSerializer<List<ModelConfig>> {
    /**
     * Created once when the object initializes, so every call reuses this instance and the exposed
     * descriptor matches the one used for encoding and decoding.
     */
    private val delegate = LenientListSerializer(ModelConfig.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: List<ModelConfig>) = delegate.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): List<ModelConfig> = delegate.deserialize(decoder)
}
