/*
 * Holds a payment agreement for serialization, writing both timestamps as ISO 8601 through a
 * custom serializer.
 */
package net.belteria.payment.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The name, email, relation and active fields have defaults; the three nullable fields have none.
 */
@Serializable
data class PaymentAgreementInfo(
    val payerName: String = "",
    val payerEmail: String  = "",
    val paymentAgreementRelation: Int  = 0,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val confirmedOn: DateTime?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime?,
    val creditDetail: List<CreditDetail>?,
    val active: Boolean = false,
)
