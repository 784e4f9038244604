/*
 * Models a place as a serializable data class whose fields map to JSON through
 * kotlinx.serialization, with dedicated serializers for the coordinate, properties and ISO 8601
 * time fields. The type is stored as a plain string, and the nested Type enum supplies the
 * lowercase values that fill it. toJson and fromJson round-trip through the shared
 * jsonCommonParser. The ODV overrides return id and type unchanged.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonCommonParser
import net.belteria.efa.http.ODV

/**
 * Every field has a default, so JSON that lacks a key still decodes; parent nests another Location
 * recursively.
 */
@Serializable
data class Location(
    var id: String = "",
    var type: String = "",
    var name: String = "",
    @Serializable(with = CoordinateSerializer::class)
    var coord: Coordinate? = null,
    var disassembledName: String? = null,
    var isBest: Boolean = false,
    var matchQuality: Int = 0,
    var parent: Location? = null,
    var niveau: Int? = null,
    var streetName: String? = null,
    var buildingName: String? = null,
    @Serializable(with = Properties.Companion::class)
    var properties: Properties? = null,
    var isGlobalId: Boolean = true,
    var pointType: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var departureTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var departureTimePlanned: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arrivalTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arrivalTimePlanned: DateTime? = null,
) : ODV {

    enum class Type {
        ADDRESS,
        ANY,
        AOI,
        CROSSING,
        COORD,
        GIS,
        LOCALITY,
        PLATFORM,
        POI,
        POIHIERARCHY,
        POSTCODE,
        SHARING,
        STOP,
        STREET,
        SUBURB,
        UNKNOWN;

        /**
         * Lowercases the constant name, e.g. POIHIERARCHY gives "poihierarchy"; toString returns
         * the same value, so string templates yield the lowercase form.
         */
        val efaValue: String
            get() = name.lowercase()

        override fun toString(): String {
            return efaValue
        }
    }

    /**
     * A null id or name becomes an empty string, and type defaults to "any" from Type.ANY.
     */
    constructor(
        id: String?,
        name: String?,
        type: String = Type.ANY.efaValue
    ) : this(id = id ?: "", type = type, name = name ?: "")


    fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): Location? {
            // Any Throwable, including malformed JSON or the wrong shape, yields null instead of
            // propagating.
            return try {
                jsonCommonParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }

    override fun queryType(): String {
        return type
    }

    override fun queryId(): String {
        return id
    }

    override fun toString(): String {
        return "Location(id=$id, name=$name, type=$type)"
    }
}
