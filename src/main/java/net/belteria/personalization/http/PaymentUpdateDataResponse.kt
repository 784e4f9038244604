/*
 * Holds the deserialized reply to a payment-data update and converts it into the data-layer
 * PaymentUpdateResponse.
 */
package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.data.PaymentUpdateResponse

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Payment.updatePaymentData.Response")
internal data class PaymentUpdateDataResponse(
    val redirectUrl: String,
    val unknownPaymentProvider: Boolean,
    val subjectId: String?,
    val success: Boolean
){
    /**
     * Passes the fields by position, so their order must match that constructor's parameters.
     */
    fun getPaymentUpdateResponse() : PaymentUpdateResponse {
        return PaymentUpdateResponse(redirectUrl, unknownPaymentProvider, subjectId, success)
    }
}
