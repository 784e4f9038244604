/*
 * Reads common options in either JSON shape the server uses and writes them back as a plain list.
 * Decoding walks the JSON tree, so it works only with the Json format. Encoding and the descriptor
 * come from the nullable list serializer.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.ticketing.data.shop.CommonOption

/**
 * Common options as the server sends them: a list of {Key, Value} objects, or one object of
 * values by key. Entries whose value is not a primitive are left out.
 */
object CommonOptionServerSerializer : KSerializer<List<CommonOption>?> {
    private val delegate = ListSerializer(CommonOption.serializer()).nullable

    override val descriptor: SerialDescriptor = delegate.descriptor

    /**
     * Always writes the list form, never the keyed-object form, whatever shape was read.
     */
    override fun serialize(encoder: Encoder, value: List<CommonOption>?) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<CommonOption>? {
        // Casting to JsonDecoder throws for any other format. A top-level value that is neither an
        // array nor an object, JSON null included, decodes to null.
        return when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonArray -> element.mapNotNull { item ->
                val entry = item as? JsonObject ?: return@mapNotNull null
                // Array items that are not objects, or that have no primitive Key, are dropped.
                val key = (entry["Key"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                // JsonNull is a JsonPrimitive, so {"Key":"a","Value":null} gives the value "null".
                // Numbers and booleans keep their text: 1 gives "1".
                val value = (entry["Value"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                CommonOption(key, value)
            }
            is JsonObject -> element.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.let { CommonOption(key, it.content) } }
            else -> null
        }
    }
}
