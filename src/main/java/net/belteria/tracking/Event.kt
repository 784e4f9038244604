package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/** One thing tracking saw at a time: a position, a stop found or lost, a vehicle entered or left. */
@Serializable
data class Event(
    val action: Action,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val datetime: DateTime = DateTime(),
    val location: Location? = null,
    val stopInfo: List<StopInfo>? = null,
    val vehicleIds: List<String>? = null,
) {
    enum class Action { Start, Stop, Location, StopFound, StopLost, EnterVehicle, ExitVehicle }

    /** A position fix; isMock when a mock provider made it. */
    @Serializable
    data class Location(
        @Serializable(with = CoordinateSerializer::class)
        val coordinate: Coordinate,
        val accuracy: Double = 0.0,
        val isMock: Boolean = false,
    )

    /** A stop (or a part of a station) near the position. */
    @Serializable
    data class StopInfo(
        val id: String,
        val name: String,
        val parentId: String? = null,
        val parentName: String? = null,
        @Serializable(with = CoordinateSerializer::class)
        val coordinate: Coordinate? = null,
        val omc: Int = 0,
        val nets: List<Net>? = null,
    ) {
        /** A tariff network the stop belongs to, with its zones there. */
        @Serializable
        data class Net(val name: String, val zones: List<Int> = emptyList())
    }
}
