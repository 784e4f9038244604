package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.shop.Order

/** The price the shop computes for an order before it is placed. */
class PriceDetailOrder {
    /**
     * The same Order list as for placing the order, so both price the same items.
     */
    @Serializable
    data class Payload(
        @SerialName("Orders") val orders: List<Order>,
    )

    /**
     * A missing Price decodes as 0.0.
     */
    @Serializable
    data class Response(
        @SerialName("Price") val price: Double = 0.0,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
