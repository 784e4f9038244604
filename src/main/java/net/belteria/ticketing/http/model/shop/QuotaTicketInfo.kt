/*
 * Carries one quota ticket record read from JSON with capitalized keys, and any missing key leaves
 * that field at zero or an empty string.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaTicketInfo(
    @SerialName("QuotaType")
    val quotaType: Int = 0,
    @SerialName("TicketName")
    val ticketName: String = "",
    @SerialName("BasicTicketId")
    val basicTicketId: String = "",
    @SerialName("QuotaCredit")
    val quotaCredit: Int = 0
)
