package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.shop.CustomerInfo

/** The customer's data at the shop, with the payment means stored for them. */
class PaymentInfoRequest {
    /**
     * Null when the answer has no Customer; the provider does not cache that case.
     */
    @Serializable
    data class Response(
        @SerialName("Customer") val customer: CustomerInfo? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
