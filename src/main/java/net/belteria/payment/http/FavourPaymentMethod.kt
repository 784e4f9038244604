/*
 * Groups the endpoint path, the request body and the answer of the call that marks a customer's
 * payment method as favoured.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

object FavourPaymentMethod {

    const val endpoint = "/Payment/Customer/FavourPaymethod"

    @Serializable
    data class Payload(
        val customerId: String,
        val paymentMethod: PaymentMethod,
        val paymethodId: String,
        val providerName: String,
        val userId: Long
    )

    @Serializable
    data class Response(
        val success: Boolean?,
        override val error: Error?
    ) : BaseResponse
}
