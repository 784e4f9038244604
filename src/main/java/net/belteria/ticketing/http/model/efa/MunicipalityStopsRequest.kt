package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable

/** EFA answer: the stops (locations) of one municipality, and the ticket that covers them. */
class MunicipalityStopsRequest {
    @Serializable
    data class Response(
        val municipalityLocations: List<Location>? = null,
        val ticketInfo: TicketInfo? = null,
    )

    /**
     * properties is kept as a raw string map, and is null when absent.
     */
    @Serializable
    data class Location(
        val id: String,
        val name: String,
        val parent: Parent? = null,
        val properties: Map<String, String>? = null,
    )

    @Serializable
    data class Parent(val name: String? = null)

    /**
     * The id may be missing, giving null.
     */
    @Serializable
    data class TicketInfo(val id: String? = null)
}
