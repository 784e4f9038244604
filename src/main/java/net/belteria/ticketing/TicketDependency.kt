package net.belteria.ticketing

import kotlinx.serialization.Serializable

/** A ticket that a product needs, or that comes with it. */
@Serializable
data class TicketDependency(
    val name: String,
    val efaId: String,
)
