/*
 * Models one order-result cart line (passenger, ticket, validity window and prices) as a
 * kotlinx.serialization data class whose dates go through an ISO 8601 serializer.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.UpperCaseAPI

/**
 * Fields missing from the input take their defaults, so an absent passengerIndex becomes -1.
 * validFrom and validUntil have no default, so with default decoder settings their keys must be
 * present, though they may be null.
 */
@Serializable
@UpperCaseAPI
data class OrderResultShoppingCartItem(
    val passengerType: String = "",
    val passengerIndex: Int = -1,
    val mainPassenger: Boolean = false,

    val routeArea: String = "",
    val ticketName: String = "",
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime? ,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime?,
    val ticketKey: String= "",
    val priceLevel: String = "",


    val grossPrice: Double = 0.0,
    val netPrice: Double = 0.0,
    val vatRate: Double = 0.0,

    val ciBoTicketOrderId: String? = null


)
