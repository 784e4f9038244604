/*
 * Decodes the customer's quota tickets as requestQuotaTicketInfo receives them.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** The quotas (credits) the customer holds. */
class QuotaTicket {
    /**
     * An answer without QuotaTickets decodes to an empty list.
     */
    @Serializable
    data class Response(
        @SerialName("QuotaTickets") val quotaTickets: List<QuotaTicketInfo> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
