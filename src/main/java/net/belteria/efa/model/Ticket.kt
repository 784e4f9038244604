package net.belteria.efa.model

import kotlinx.serialization.Serializable

/** A ticket the EFA offers for a relation, with its price. */
@Serializable
data class Ticket(
    val id: String,
    val name: String? = null,
    val priceBrutto: Double = 0.0,
    val priceNetto: Double? = null,
    val currency: String? = null,
)
