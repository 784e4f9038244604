/*
 * Holds one credit record that kotlinx.serialization can encode and decode, with its date fields
 * going through an ISO 8601 serializer.
 */
package net.belteria.payment.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The numeric fields fall back to zero when absent from the input, while validFrom has no default
 * and is not nullable, so every decoded record must carry it.
 */
@Serializable
data class CreditDetail(
    val creditLimit: Double = 0.0,
    val creditType: Int = 0,
    val creditObject: Int = 0,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val creditValidFrom: DateTime?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val creditValidUntil: DateTime?,
    val creditPeriod: Int = 0,
    val ticketClass: String?,
    val ticketName: String?,
    val tariff: String?,
    val usedCredit: Double = 0.0,
    val paymentAgreementCreditId: String?,
)
