/*
 * Holds one ticket record decoded with kotlinx.serialization, mapping the capitalized keys of the
 * serialized form onto Kotlin properties.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, price and refund have no defaults, so decoding fails when any of them is missing;
 * missing strings and pricing become null, and missing counts and order status become 0.
 */
@Serializable
data class Ticket(
    @SerialName("ID") val id: Long,
    @SerialName("Origin") val origin: String? = null,
    @SerialName("Departure") val departure: String? = null,
    @SerialName("Destination") val destination: String? = null,
    @SerialName("Arrival") val arrival: String? = null,
    @SerialName("Price") val price: Double,
    @SerialName("Refund") val refund: Double,
    @SerialName("Pricing") val pricing: Pricing? = null,
    @SerialName("TripId") val tripId: String? = null,
    @SerialName("OrderStatus") val orderStatus: Int = 0,
    @SerialName("NumAdults") val numAdults: Int = 0,
    @SerialName("NumChildren") val numChildren: Int = 0,
    @SerialName("NumBikes") val numBikes: Int = 0
)
