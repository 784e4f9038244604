/*
 * Holds a serializable payment agreement: payer details, relation code, confirmation and expiry
 * timestamps, credit details and an active flag.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Properties with default values take those defaults when they are missing from the input.
 */
@Serializable
data class PaymentAgreementInfo(
  val payerName: String = "",
  val payerEmail: String = "",
  val paymentAgreementRelation: Int = 0,
  @Serializable(with = ISO8601DateTimeSerializer::class) val confirmedOn: DateTime?,
  @Serializable(with = ISO8601DateTimeSerializer::class) val validUntil: DateTime?,
  val creditDetail: List<CreditDetail>?,
  val active: Boolean = false,
)
