package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A way a ticket is handed out, by the shop's ticket type number. */
@Serializable
data class DeliveryType(
    val ticketType: Int,
    val name: String? = null,
)
