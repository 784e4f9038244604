/*
 * Models one step of a route description and converts its Properties to and from a flat JSON
 * object. PathDescription uses the generated serializer, fills absent fields from its defaults,
 * and hands coord to EFACoordSerializer. Properties has its own serializer that works only with
 * JSON: known upper-case keys map to typed fields, and any other key goes into map. A one-element
 * list is written as a bare string and read back as a one-element list. Empty lists and strings
 * are omitted when writing, so they read back as null.
 */
package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import net.belteria.common.logger.Logging

/**
 * When a field is absent from the input, the count fields take -1 and distanceUp and distanceDown
 * take 0.
 */
@Serializable
data class PathDescription(
    @Serializable(with = EFACoordSerializer::class) val coord: EFACoord? = null,
    val distanceUp: Int = 0,
    val distanceDown: Int = 0,
    val turnDirection: String? = null,
    val manoeuvre: String? = null,
    val name: String? = null,
    val fromCoordsIndex: Int = -1,
    val toCoordsIndex: Int = -1,
    val skyDirection: Int = -1,
    val duration: Int = -1,
    val cumDuration: Int = -1,
    val distance: Int = -1,
    val cumDistance: Int = -1,
    val addInfo: List<String> = emptyList(),
    val guidanceSigns: List<GuidanceSign> = emptyList(),
    val properties: Properties? = null
) {
    companion object;

    @Serializable
    data class GuidanceSign(
        val type: String,
        val skyDirection: String,
        val text: String,
        val url: String
    )

    /**
     * The companion serializer writes the fields under upper-case keys such as INDOOR_TYPE rather
     * than under their Kotlin names.
     */
    @Serializable(with = Properties.Companion::class)
    data class Properties(
        val indoorType: List<String>?,
        val outdoorType: List<String>?,
        val floorLevelChangeDirection: List<String>?,
        val floorLevelDifference: String?,
        val trackIlluminated: Boolean,
        val map: Map<String, Any> = emptyMap()
    ) {
        companion object : KSerializer<Properties> {
            override val descriptor =
                buildClassSerialDescriptor("PathDescription.Properties")

            override fun serialize(encoder: Encoder, value: Properties) {
                // The cast throws ClassCastException for any encoder that is not JSON, so this
                // type can only be written as JSON.
                val jsonEncoder = encoder as JsonEncoder

                // A single value is written as a plain string, several as an array
                fun JsonObjectBuilder.putStringOrList(key: String, l: List<String>) {
                    // For example, ["STAIRS"] becomes "STAIRS", while ["A","B"] stays an array.
                    if (l.count() == 1) this.put(key, l.first())
                    else this.putJsonArray(key) { l.forEach { add(it) } }
                }
                jsonEncoder.encodeJsonElement(
                    buildJsonObject {
                        // A null or empty list writes no key at all, so decoding gives null rather
                        // than an empty list.
                        value.indoorType?.takeIf { it.isNotEmpty() }
                            ?.also { putStringOrList("INDOOR_TYPE", it) }
                        value.outdoorType?.takeIf { it.isNotEmpty() }
                            ?.also { putStringOrList("OUTDOOR_TYPE", it) }
                        value.floorLevelChangeDirection?.takeIf { it.isNotEmpty() }
                            ?.also { putStringOrList("FLOOR_LEVEL_CHANGE_DIRECTION", it) }
                        value.floorLevelDifference?.takeIf { it.isNotEmpty() }
                            ?.also { put("FLOOR_LEVEL_DIFFERENCE", it.toString()) }
                        // False is written by leaving the key out, and the decoder's default of
                        // false brings it back.
                        if (value.trackIlluminated) {
                            put("TRACK_ILLUMINATED", "true")
                        }

                        // Only String and List values are written, and other value types are
                        // skipped. Each list element is cast to String, so a non-string element
                        // throws.
                        for (e in value.map.entries) {
                            when (e.value) {
                                is String -> put(e.key, e.value as String)
                                is List<*> -> put(e.key, (e.value as List<*>).map { JsonPrimitive(it as String) }.let { JsonArray(it) })
                            }
                        }
                    }
                )
            }

            override fun deserialize(decoder: Decoder): Properties {
                val jsonDecoder = decoder as JsonDecoder

                // The input must be a JSON object, or jsonObject throws.
                val properties = jsonDecoder.decodeJsonElement().jsonObject

                var indoorType: List<String>? = null
                var outdoorType: List<String>? = null
                var floorLevelChangeDirection: List<String>? = null
                var floorLevelDifference: String? = null
                var trackIlluminated: Boolean = false
                // Created only when an unknown key is found, so input with only known keys ends up
                // with an empty map.
                var otherProperties: MutableMap<String, Any>? = null


                for (e in properties.entries) {
                    // For the three list keys, a primitive becomes a one-element list and an array
                    // becomes the list of its contents. Any other JSON value leaves the field
                    // null.
                    when (e.key) {
                        "INDOOR_TYPE" -> indoorType = (e.value as? JsonPrimitive)?.let { listOf(it.content) }
                            ?: (e.value as? JsonArray)?.map { it.jsonPrimitive.content }
                        "OUTDOOR_TYPE" -> outdoorType = (e.value as? JsonPrimitive)?.let { listOf(it.content) }
                            ?: (e.value as? JsonArray)?.map { it.jsonPrimitive.content }
                        "FLOOR_LEVEL_CHANGE_DIRECTION" -> floorLevelChangeDirection =
                            (e.value as? JsonPrimitive)?.let { listOf(it.content) }
                                ?: (e.value as? JsonArray)?.map { it.jsonPrimitive.content }
                        "FLOOR_LEVEL_DIFFERENCE" -> floorLevelDifference = e.value.jsonPrimitive.content
                        "TRACK_ILLUMINATED" -> trackIlluminated = e.value.jsonPrimitive.content == "true"
                        else -> {
                            otherProperties = otherProperties ?: HashMap<String, Any>()
                            // Unknown keys keep primitives as their string content and arrays as
                            // string lists. Nested objects are only logged and are not stored.
                            when (e.value) {
                                is JsonPrimitive -> otherProperties.put(e.key, (e.value as JsonPrimitive).content)
                                is JsonArray -> if ((e.value as JsonArray).all { it.jsonPrimitive.contentOrNull != null }) {
                                    // An array is kept only when every element is a primitive with
                                    // non-null content, so ["a", null] is left out.
                                    otherProperties.put(e.key, (e.value as JsonArray).map { it.jsonPrimitive.content })
                                }
                                is JsonObject -> Logging.logger("Properties")
                                    .error("Serializer") {"Unsupported type 'JsonObject'"}
                            }
                        }
                    }
                }

                // These positional arguments must follow the constructor order, because several
                // neighbouring parameters share the type List<String>?.
                return Properties(
                    indoorType,
                    outdoorType,
                    floorLevelChangeDirection,
                    floorLevelDifference,
                    trackIlluminated,
                    otherProperties ?: emptyMap(),
                )
            }
        }
    }

    /**
     * Replaces the data-class default so that only name, manoeuvre and distance are shown, leaving
     * out coord, the lists and properties.
     */
    override fun toString(): String =
        "PathDescription(name=$name, manoeuvre=$manoeuvre, distance=$distance)"
}
