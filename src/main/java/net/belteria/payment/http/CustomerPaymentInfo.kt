/*
 * Pairs the customer payment-info endpoint path with its serializable response, whose fields may
 * all be null.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

object CustomerPaymentInfo {

    const val endpoint = "/Payment/Customer/PaymentInfosV2"

    @Serializable
    data class Response(
        val address: AddressData?,
        val allCustomerResults: List<AllCustomerResult>?,
        val paymentAgreementInfos: List<PaymentAgreementInfo>?,
        override val error: Error?
    ) : BaseResponse {
        /**
         * Empty companion allows companion extension functions on Response.
         */
        companion object
    }

}
