/*
 * Holds one payment method record for kotlinx.serialization; every field is nullable and has no
 * default value.
 */
package net.belteria.payment.data

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val paymethodId: String?,
    val isSettlement: Boolean?,
    val isFavorite: Boolean?,
    val paymethodLabel: String?,
    val status: Status?,
    val paymentMethod: PaymentMethod?
)
