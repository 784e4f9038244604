/*
 * Builds the ticket-detail request. The base generator's parameters come first. Then tariff,
 * ticket id, and the date and time of dateTime in the EFA's time zone are always sent. Each
 * optional relation, price level, zone and product is added only when it is neither null nor
 * empty.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the details (price, validity, relations) of one ticket. */
class TicketDetailsRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var tariff: String = ""
    var ticketID: String = ""
    var dateTime: DateTime = DateTime()
    var relationId: String? = null
    var pricelevel: String? = null
    var originZone: String? = null
    var targetZone: String? = null
    var viaZone1: String? = null
    var productID: String? = null

    override val requestName: String = "XML_TICKETDETAIL_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff", tariff)
            append("ticketID", ticketID)
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
            // A null and an empty string are handled alike: the parameter is left out rather than
            // sent blank.
            relationId?.takeIf { it.isNotEmpty() }?.let { append("relationId", it) }
            pricelevel?.takeIf { it.isNotEmpty() }?.let { append("pricelevel", it) }
            originZone?.takeIf { it.isNotEmpty() }?.let { append("originZone", it) }
            targetZone?.takeIf { it.isNotEmpty() }?.let { append("targetZone", it) }
            viaZone1?.takeIf { it.isNotEmpty() }?.let { append("viaZone1", it) }
            productID?.takeIf { it.isNotEmpty() }?.let { append("productID", it) }
        }
    }
}
