/*
 * Describes an instruction with an optional line name and serializes it to JSON through
 * kotlinx.serialization. The nested type enum can also be looked up by the exact name of a
 * constant.
 */
package net.belteria.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Action(
    val type: Type,
    val lineName: String? = null
) {
    @Serializable
    enum class Type {
        AlreadyOnVehicle,
        VehicleLost,
        RecalculateFromCurrentLocation,
        InitiateTrip,
        DestinationArrived,
        NextEntry,
        Stop,
        VehicleRequestStop,
        VehicleRequestService,
        VehicleRequestDoorSignal,
        ;

        companion object {
            /**
             * Names are matched case-sensitively, and a name with no matching entry throws
             * NoSuchElementException.
             */
            fun fromString(string: String): Type =
                entries.first { it.name == string }
        }
    }

    fun toJson(): String = Json.encodeToString(this)
}
