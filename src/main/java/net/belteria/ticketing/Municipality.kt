package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class Municipality(
    val id: String,
    val name: String?,
    /** The ticket valid in this municipality, as the app chose it. */
    val ticketId: String? = null,
)
