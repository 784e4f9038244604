package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A stop of a tariff, as the EFA names it, with the place (its parent) it belongs to. */
@Serializable
data class TicketStop(
    val id: String,
    val name: String,
    val tariff: String = "",
    val parentName: String? = null,
    val stopId: String? = null,
    val municipalityId: Int? = null,
) {
    /**
     * Same value as parentName: the place is the stop's parent, and null when none is given.
     */
    val placeName: String?
        get() = parentName
}
