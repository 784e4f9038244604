/*
 * Describes one lookup-table entry: its indices, identifiers, names, stop, walk and child-event
 * flags, an optional coordinate and arrival and departure times. It is serializable, with custom
 * serializers for the coordinate and times, and is encoded to JSON by the shared navigation
 * parser.
 */
package net.belteria.navigation.data

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.navigation.util.jsonNavigationParser

/**
 * The two arrive-at timestamps are the only mutable fields and are part of the data class's equals
 * and hashCode.
 */
@Serializable
data class LookUpTableEntry(
    val ptIndex: Int,
    val index: Int,
    val name: String,
    val globalId: String,
    val type: String,
    val areaGid: String? = "",
    val parentId: String? = "",

    val isChildEvent: Boolean,
    val isStop: Boolean,
    val isWalk: Boolean,

    val disassembledName: String,
    val transportationName: String,

    @Serializable(with = CoordinateSerializer::class)
    val coord: Coordinate? = null,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    val arrivalTime: DateTime?,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    val departureTime: DateTime?,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arriveAtAreaTimeStamp: DateTime? = null,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arriveAtStopTimeStamp: DateTime? = null
) {
    fun toJson(): String {
        // Output follows the field annotations and the settings of jsonNavigationParser.
        return jsonNavigationParser.encodeToString(serializer(), this)
    }
}
