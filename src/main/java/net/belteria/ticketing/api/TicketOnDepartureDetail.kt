package net.belteria.ticketing.api

import kotlinx.serialization.Serializable

/**
 * Details of a ticket on departure: its reference, the number of booked journeys
 * and whether a card is required.
 */
@Serializable
data class TicketOnDepartureDetail(
    val reference: String,
    val journeysBooked: Int,
    val cardRequired: Boolean
)
