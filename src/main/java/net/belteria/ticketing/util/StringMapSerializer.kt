/*
 * Writes string maps as plain JSON objects and reads them leniently, keeping any primitive value
 * as its text.
 */
package net.belteria.ticketing.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A string map that also reads JSON objects whose values are numbers or booleans (as their text). */
object StringMapSerializer : KSerializer<Map<String, String>> {
    private val delegate = MapSerializer(String.serializer(), String.serializer())

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, String>) =
        delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, String> {
        // Decoders other than JSON fall back to the strict string-map format.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return delegate.deserialize(decoder)
        // Input that isn't an object gives an empty map, and array or object values are dropped.
        // For example, {"a":1,"b":true,"c":[1]} becomes a="1", b="true".
        return (element as? JsonObject)?.mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.let { key to it.content }
        }?.toMap() ?: emptyMap()
    }
}
