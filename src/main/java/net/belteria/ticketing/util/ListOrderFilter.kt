/*
 * Narrows orders for a list-orders request. An order is kept when the CiBo bit is set in the mask
 * and the order's product type is "CiBo", or when any of its tickets passes the ticket checks. A
 * ticket must match at least one requested ticket filter and lie inside the optional from/to
 * bounds. It must also meet at least one requested time filter, measured against now. The credit
 * helpers treat a missing allowed or used quota as zero.
 */
package net.belteria.ticketing.util

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.TicketType
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.TicketFilter
import net.belteria.ticketing.http.model.shop.TimeFilter

fun ListOrdersV2Request.Payload.filter(orders: List<OrderResult>, now: DateTime = DateTime()): List<OrderResult> =
        orders.filter { filter(it, now) }

private fun ListOrdersV2Request.Payload.filter(order: OrderResult, now: DateTime) =
        (TicketFilter.CiBo.isInMask(ticketFilterMask) && order.productType == "CiBo")
                || order.tickets.any { filter(it, now) }

private fun ListOrdersV2Request.Payload.filter(ticket: OrderResultTicket, now: DateTime): Boolean {
    val ticketType = ticket.ticketType

    // filter ticket type
    if (!ticketFilterValues.any {
                when (it) {
                    TicketFilter.Quota -> ticket.isCreditTicket()
                    TicketFilter.Abo -> ticketType == TicketType.AboTicket || ticketType == TicketType.AboCanceled
                    TicketFilter.Classic -> ticketType == TicketType.Ticket
                            || ticketType == TicketType.Canceled
                            || ticketType == TicketType.AboTicket
                            || ticketType == TicketType.AboCanceled
                    TicketFilter.CiBo -> ticketType == TicketType.CiBo
                            || ticketType == TicketType.NewTrip
                            || ticketType == TicketType.Refund
                }
            }) return false

    val validFrom = ISO8601Formatter.parse(ticket.validFrom ?: "")
    // Takes the latest validTo among the details in preference to the ticket's own validTo. A null
    // parse result fails any from or to bound that is set.
    val validTo = ISO8601Formatter.parse(getValidTo(ticket.details) ?: ticket.validTo ?: "")

    // filter date range
    if (from != null && (validFrom == null || validFrom < from)) return false
    if (to != null && (validTo == null || validTo > to)) return false

    // Both ends are exclusive, so a ticket whose validFrom equals now is not yet currently valid.
    val isCurrentlyValid = validFrom != null && validTo != null && validFrom < now && now < validTo

    // filter time filter
    return timeFilterValues.any {
        when (it) {
            TimeFilter.Active -> ticket.getHasUnusedCredits() || isCurrentlyValid
            // A credit ticket counts as historic only once every credit is used (for example,
            // allowed 5 and used 5). A non-credit ticket needs only a validTo in the past.
            TimeFilter.Historic -> (!ticket.isCreditTicket() || ticket.getHasUsedAllCredits()) && validTo != null && validTo < now
            TimeFilter.Future -> ticket.getHasUnusedCredits() || validFrom != null && validFrom > now
        }
    }
}

private fun OrderResultTicket.isCreditTicket(): Boolean = (allowedQuota ?: 0) > 0

private fun OrderResultTicket.getHasUnusedCredits(): Boolean {
    val allowed = allowedQuota ?: 0
    val used = usedQuota ?: 0
    return allowed > used
}

private fun OrderResultTicket.getHasUsedAllCredits(): Boolean {
    val allowed = allowedQuota ?: 0
    val used = usedQuota ?: 0
    // The allowed > 0 check keeps non-credit tickets out, since for them both values default to
    // zero and would otherwise match.
    return allowed > 0 && allowed == used
}

/**
 * Gets the highest validTo value from the details.
 */
private fun getValidTo(details: List<OrderResultTicketDetail>?): String? {
    if (details == null) return null
    val validTos = details.mapNotNull { it.validTo }
    // maxByOrNull compares the raw strings. The result is null when details is null or when no
    // detail has a validTo.
    return validTos.maxByOrNull { it }
}
