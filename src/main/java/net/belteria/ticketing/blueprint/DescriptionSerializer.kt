/*
 * Reads a product-list text field into a map from language code to text. Writing goes through the
 * plain nullable map serializer, so a text read from a single string is written back as an object
 * with one key.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A text of a product list: either one text for all languages (kept under "DEFAULT_KEY", which
 * TicketManager.parseTranslatedText prefers) or an object of texts by language code.
 */
object DescriptionSerializer : KSerializer<Map<String, String>?> {
    private val delegate = MapSerializer(String.serializer(), String.serializer()).nullable

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, String>?) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, String>? {
        // Works only with a JSON decoder. Examples: {"de":"Fahrt","en":["x"]} gives {de=Fahrt},
        // because non-primitive values are dropped; "Fahrt" gives {DEFAULT_KEY=Fahrt}; the number
        // 5 and an array both give null.
        return when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonObject -> element.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.let { key to it.content } }.toMap()
            is JsonPrimitive -> if (element.isString) mapOf("DEFAULT_KEY" to element.content) else null
            else -> null
        }
    }
}
