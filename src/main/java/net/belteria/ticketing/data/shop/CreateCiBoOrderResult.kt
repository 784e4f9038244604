package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/** The CiBo order made, and the payment page to go to. */
@Serializable
data class CreateCiBoOrderResult(
    val orderId: String,
    val redirectUrl: String?,
)
