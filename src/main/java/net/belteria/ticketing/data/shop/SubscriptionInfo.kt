/*
 * Carries three optional subscription dates, each read from and written to a capitalised JSON key
 * through the ISO 8601 date-time serializer, and can encode itself with the shared ticketing JSON
 * parser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class SubscriptionInfo(
    @SerialName("TerminationDate")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val terminationDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("BarcodeGenerateDate")
    val barcodeGenerateDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("BillingDate")
    val billingData: DateTime? = null
) {
    fun toJson(): String =
        jsonTicketingParser.encodeToString(serializer(), this)
}
