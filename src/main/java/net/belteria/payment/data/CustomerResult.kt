/*
 * Holds a customer's payment state as decoded by kotlinx.serialization; every field except
 * integratedPaymentPossible is nullable, and statusDate goes through an ISO 8601 serializer.
 */
package net.belteria.payment.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.payment.http.Error

/**
 * No property has a default, so with default Json settings decoding fails when any key is absent,
 * even for nullable ones.
 */
@Serializable
data class CustomerResult(
    val status : Status?,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    val statusDate : DateTime?,

    val balance : Double?,

    val paymentMethod : PaymentMethod?,

    val paymentMethodLabel : String?,

    val customerId : String?,

    val pairingKey : String?,

    val paymethods : List<PayMethod>?,

    val integratedPaymentPossible : Boolean,

    val error : Error?
)
