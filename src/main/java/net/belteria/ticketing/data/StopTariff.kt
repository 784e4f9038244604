package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A tariff (zone, price level) that a stop belongs to. */
@Serializable
data class StopTariff(
    val tariff: String? = null,
    val zoneId: String? = null,
    val priceLevelPublished: String? = null,
    val relationName: String? = null,
)
