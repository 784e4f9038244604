package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/** The tickets an order gave, or the payment page to go to first. */
@Serializable
data class CreateOrderRequestResult(
    val tickets: List<MyTicket>,
    val redirectUrl: String,
    val logMessage: LogMessage? = null,
)
