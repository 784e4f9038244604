/*
 * Carries a customer's status, balance, payment-method details, pairing key and error as a
 * kotlinx.serialization data class, with statusDate handled by a custom serializer.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * No property has a default, so decoding requires every key; integratedPaymentPossible is the only
 * one that rejects null.
 */
@Serializable
data class CustomerResult(
    val status: Status?,

    @Serializable(ISO8601DateTimeSerializer::class)
    val statusDate: DateTime?,
    val balance: Double?,
    val paymentMethod: PaymentMethod?,
    val paymentMethodLabel: String?,
    val customerId: String?,
    val pairingKey: String?,
    val paymethods: List<PayMethod>?,
    val integratedPaymentPossible: Boolean,
    val error: Error?
)
