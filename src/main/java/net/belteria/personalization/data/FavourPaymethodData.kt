/*
 * The app's request to mark a payment method as favoured, with the same field names as
 * FavourPaymentMethod.Payload.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.enums.PaymentMethod

@Serializable
data class FavourPaymethodData(
    val customerId: String,
    val paymentMethod: PaymentMethod,
    val paymethodId: String,
    val providerName: String,
    val userId: Long
)
