/*
 * Reads ticket data from a JSON tree into AnnotationTicketData and writes it back. Input that is
 * not an object, or that lacks any of Key, Name or Tariff, comes back as null instead of an error.
 * deserialize and serialize use the same three element names. serialize writes them by position,
 * so the element order in the descriptor has to stay Key, Name, Tariff.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializer that serializes/de-serializes the ticket-data into the [AnnotationTicketData] model.
 * Any object that does not have all necessary properties is considered unknown and will result in `null`
 */
object AnnotationTicketDataSerializer : KSerializer<AnnotationTicketData?> {
    /**
     * Rebuilt on every access. The order of the elements fixes the indexes 0, 1 and 2 that
     * serialize writes to.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(
            serialName = "TicketEntitlement.Annotation.TicketData",
        ) {
            element("Key", String.serializer().nullable.descriptor)
            element("Name", String.serializer().nullable.descriptor)
            element("Tariff", String.serializer().nullable.descriptor)
        }

    override fun deserialize(decoder: Decoder): AnnotationTicketData? {
        // The cast throws ClassCastException for any non-JSON decoder, so this serializer only
        // works with kotlinx Json.
        val jsonDecoder = decoder as JsonDecoder
        val jsonTree = jsonDecoder.decodeJsonElement()
        if (jsonTree !is JsonObject) {
            return null // jsonTree is not a valid object.
        }

        // A missing key gives null here, while jsonPrimitive throws if the value is an object or
        // an array.
        val key = jsonTree["Key"]?.jsonPrimitive?.content
        val name = jsonTree["Name"]?.jsonPrimitive?.content
        val tariff = jsonTree["Tariff"]?.jsonPrimitive?.content
        // all attributes must be defined
        return if (key != null && name != null && tariff != null) {
            AnnotationTicketData(
                key = key,
                name = name,
                tariff = tariff,
            )
        } else {
            null
        }
    }

    /**
     * Null is written as JSON null, which matches the null that deserialize returns for unusable
     * input.
     */
    override fun serialize(encoder: Encoder, value: AnnotationTicketData?) {
        if (value == null) {
            return encoder.encodeNull()
        }

        val compositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeStringElement(descriptor, 0, value.key)
        compositeEncoder.encodeStringElement(descriptor, 1, value.name)
        compositeEncoder.encodeStringElement(descriptor, 2, value.tariff)
        compositeEncoder.endStructure(descriptor)
    }
}
