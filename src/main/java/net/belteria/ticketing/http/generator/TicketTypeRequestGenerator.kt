/*
 * Builds an XML_TICKETTYPE_REQUEST. Callers set tariff, type and dateTime, which appendParameters
 * appends after the base generator's parameters.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the tickets of a ticket type. */
class TicketTypeRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var tariff: String = ""
    var type: String = ""
    var dateTime: DateTime = DateTime()

    override val requestName: String = "XML_TICKETTYPE_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff", tariff)
            append("type", type)
            // Date and time both come from dateTime and are formatted in the EFA's time zone.
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
        }
    }
}
