package ai.pelromex.android.sdk.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * A list serializer that drops the elements that fail to decode instead of failing the whole
 * list; a value that is not an array decodes as an empty list. Encoding is a plain list.
 */
internal class LenientListSerializer<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)
    override val descriptor: SerialDescriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        // A decoder that is not JSON gets the strict list behaviour, where one bad element fails
        // the whole list.
        val json = decoder as? JsonDecoder ?: return list.deserialize(decoder)
        // A JSON null or object decodes as an empty list, not an error.
        val array = json.decodeJsonElement() as? JsonArray ?: return emptyList()
        // Each element uses the same Json configuration. [good, bad, good] decodes to two
        // elements.
        return array.mapNotNull { runCatching { json.json.decodeFromJsonElement(element, it) }.getOrNull() }
    }
}
