/*
 * Serializable holder for one nullable PaymentData, so an encoded or decoded message may carry no
 * payment data at all.
 */
package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.data.PaymentData

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Payment.getPaymentData.Response")
data class PaymentGetPaymentDataResponse(val paymentData: PaymentData?)
