package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.geo.Coordinate

/** A stop as the app shows it and hands it in: name, global id and its position, if known. */
@Serializable
data class Stop(
    val name: String,
    val globalId: String,
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /**
     * This is null unless both lat and lon are set; one alone gives no position.
     */
    val wgs84: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon) else null

    companion object {
        /** The check-in stop of a payload; its first coordinate is the position. */
        fun fromCheckInPayload(payload: CheckIn.Payload) = payload.coord.firstOrNull().let {
            // An empty coord list gives a stop without a position rather than failing.
            Stop(name = payload.stop, globalId = payload.stopId, lat = it?.lat, lon = it?.lon)
        }
    }
}
