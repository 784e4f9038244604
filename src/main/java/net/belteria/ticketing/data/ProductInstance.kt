package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** One instance of a ticket product: the area it is valid in. */
@Serializable
data class ProductInstance(
    val id: String = "",
    val name: String? = null,
    val areaNumber: String = "",
)
