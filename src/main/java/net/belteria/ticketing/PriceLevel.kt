package net.belteria.ticketing

import kotlinx.serialization.Serializable

/** A price level by its code [value], with the text to show for it. */
@Serializable
data class PriceLevel(
    val value: String,
    val displayValue: String? = null,
)
