/*
 * Carries one payment method record through kotlinx serialization; every field is nullable, so
 * JSON nulls decode without error.
 */
package net.belteria.payment.http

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
