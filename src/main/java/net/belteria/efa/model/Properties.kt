/*
 * Reads and writes a location's properties by hand as a raw JSON object, so only areaGid is kept
 * from whatever keys arrive. Both directions cast to the JSON encoder and decoder, so the type
 * works only with a Json format.
 */
package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The free-form properties of a location; of them the area's global id is read.
 */
@Serializable(with = Properties.Companion::class)
data class Properties(
    val areaGid: String? = null,
) {
    companion object : KSerializer<Properties> {
        /**
         * The descriptor names the type but lists no elements, since the content goes through as a
         * raw JSON object.
         */
        override val descriptor = buildClassSerialDescriptor("Location.Properties")

        override fun serialize(encoder: Encoder, value: Properties) {
            (encoder as JsonEncoder).encodeJsonElement(buildJsonObject {
                // A null areaGid writes the empty object {} rather than a null key.
                value.areaGid?.let { put("areaGid", it) }
            })
        }

        /**
         * Other keys and non-text values are passed over.
         */
        override fun deserialize(decoder: Decoder): Properties {
            val properties = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            // An object or array under areaGid gives null, since only a primitive is read.
            return Properties(areaGid = (properties["areaGid"] as? JsonPrimitive)?.content)
        }
    }
}
