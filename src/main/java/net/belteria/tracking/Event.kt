package net.belteria.tracking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime

/**
 * One observation of the tracking (a position, a stop found or lost, a vehicle, a height) or a
 * notification; only the part its [action] names is set.
 */
@Serializable
data class Event(
    val action: Action,
    val datetime: DateTime = DateTime(),
    val location: Location? = null,
    val stopInfo: List<StopInfo>? = null,
    val altitude: Altitude? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val vehicleIds: List<String>? = null,
) {
    /**
     * Serialized by name, so renaming a value changes the uploaded and stored form of events.
     */
    @Serializable
    enum class Action {
        LocationUpdate,
        /**
         * VehicleUpdate lists every vehicle near, an empty list when none is.
         */
        VehicleUpdate,
        AltitudeUpdate,
        /**
         * The three stop actions carry their stops in stopInfo; LocationController sends lost,
         * then found, then those still there.
         */
        StopFound,
        StopLost,
        StopUpdate,
        Notification,
        /**
         * EnterVehicle and ExitVehicle carry one vehicle in vehicleInfo, with the last position
         * and the stops then around.
         */
        EnterVehicle,
        ExitVehicle,
    }

    /**
     * A position with its accuracy in metres; isMock when a mock provider made it.
     */
    @Serializable
    data class Location(
        @Serializable(with = CoordinateSerializer::class)
        val wgs84: Coordinate? = null,
        val accuracy: Int? = null,
        val isMock: Boolean = false,
    )

    /**
     * Its only field is optional, so an Altitude decodes without a height.
     */
    @Serializable
    data class Altitude(
        val estimatedHeight: Double? = null,
    )

    /**
     * A stop (or an area of a stop, with its stop as parent) near the user.
     */
    @Serializable
    data class StopInfo(
        val id: String,
        val name: String? = null,
        val parentId: String? = null,
        val parentName: String? = null,
        @Serializable(with = CoordinateSerializer::class)
        val coordinate: Coordinate? = null,
        val omc: Int = 0,
        val nets: List<Net>? = null,
    ) {
        /**
         * A network the stop belongs to, with its zones there.
         */
        @Serializable
        data class Net(
            val name: String,
            val zones: List<Int> = emptyList(),
        )
    }

    /**
     * A vehicle nearby; its connection is not recorded.
     */
    @Serializable
    data class VehicleInfo(
        val id: String? = null,
        @Transient
        val connectible: Connectible? = null,
    )
}
