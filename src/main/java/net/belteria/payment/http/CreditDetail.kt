/*
 * Holds one credit record for kotlinx serialization, covering limit, used credit, type codes, two
 * validity windows, ticket and tariff labels and an agreement id, and sends every date through
 * ISO8601DateTimeSerializer.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The numeric fields fall back to zero when missing from the input; the rest have no default, so
 * decoding expects them present even where null is allowed.
 */
@Serializable
data class CreditDetail(
    val creditLimit : Double = 0.0,
    val creditType : Int = 0,
    val creditObject: Int = 0,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom : DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil : DateTime?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val creditValidFrom : DateTime?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val creditValidUntil : DateTime?,
    val creditPeriod : Int = 0,
    val ticketClass : String?,
    val ticketName : String?,
    val tariff : String?,
    val usedCredit : Double = 0.0,
    val paymentAgreementCreditId : String?
)
