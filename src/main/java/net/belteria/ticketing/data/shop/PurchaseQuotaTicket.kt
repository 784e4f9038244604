/*
 * Holds a ticket's prices and quota counts, decoded from PascalCase keys. Every field has a
 * default, so absent keys give null or zero instead of a decoding failure.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseQuotaTicket(
    @SerialName("TicketId")
    val ticketId: String? = null,
    @SerialName("TicketNum")
    val ticketNum: Int = 0,
    @SerialName("GrossPrice")
    val grossPrice: Double = 0.0,
    @SerialName("NetPrice")
    val netPrice: Double = 0.0,
    @SerialName("AllowedQuota")
    val allowedQuota: Int = 0,
    @SerialName("AvailableQuota")
    val availableQuota: Int = 0,
)
