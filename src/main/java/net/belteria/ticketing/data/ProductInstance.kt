package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** One instance of a ticket product: the area it is valid in, at a price level. */
@Serializable
data class ProductInstance(
    val priceLevel: String = "",
    val areaNumber: String = "",
    val shortName: String = "",
    val name: String = "",
    val price: Double = 0.0,
)
