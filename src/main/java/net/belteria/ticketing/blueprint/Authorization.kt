package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/** A product's need of a proof (entitlement): the documents that serve, and hints to show. */
@Serializable
data class Authorization(
    @SerialName("DocumentTypes") val documentTypes: List<DocumentType>? = null,
    @SerialName("Hint") val hint: Map<String, Hint>? = null,
) {
    /**
     * Hints are kept by the map's keys; Title and Text keep their capitalised wire names through
     * SerialName.
     */
    @Serializable
    data class Hint(
        @SerialName("Title") val title: String? = null,
        @SerialName("Text") val text: String? = null,
    )
}

/** Reads an authorization that is an object; any other value (a flag, a text) means none. */
object AuthorizationSerializer : KSerializer<Authorization?> {
    /**
     * Writing goes through the nullable delegate, so a null authorization is written as JSON null.
     */
    private val delegate = Authorization.serializer().nullable

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Authorization?) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Authorization? {
        // Works only with a Json format; any other decoder throws ClassCastException.
        val jsonDecoder = decoder as JsonDecoder
        // A non-object value, JSON null included, reads as null instead of failing the enclosing
        // product.
        val element = jsonDecoder.decodeJsonElement() as? JsonObject ?: return null
        // Decodes with the decoder's own Json, so that format's settings, such as ignoring unknown
        // keys, apply.
        return jsonDecoder.json.decodeFromJsonElement(Authorization.serializer(), element)
    }
}
