/*
 * Serializable record pairing a charging ticket with quota counts, a charge count and a per-charge
 * price.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class QuotaPurchaseInfo(
    val chargingTicketName: String,
    val chargingTicketId: String,
    val chargingTicketDetails: TicketDetail,
    val requiredQuota: Int = -1,
    val remainingQuota: Int = -1,
    val requiredNumberOfCharges: Int = 0,
    val pricePerCharge: Price
)
