/*
 * An amount with an optional currency code; total returns the amount unchanged.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class Price(
    val price: Double,
    val currency: String? = null,
) {
    /** The amount to pay. */
    val total: Double
        get() = price
}
