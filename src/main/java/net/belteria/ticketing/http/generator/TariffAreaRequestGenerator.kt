/*
 * Builds an XML_TARIFFAREA_REQUEST. Callers set tariff, ticketID, priceLevel, dateTime and
 * optionally startTariffArea, then appendParameters adds them after the base generator's own
 * parameters.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the tickets of the tariff areas reachable from a start area. */
class TariffAreaRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var tariff: String = ""
    var ticketID: String = ""
    var dateTime: DateTime = DateTime()
    var priceLevel: String = ""
    var startTariffArea: String? = null

    override val requestName: String = "XML_TARIFFAREA_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff", tariff)
            append("ticketID", ticketID)
            // Date and time both come from the same dateTime and are formatted in the EFA's time
            // zone, so the two parameters describe one moment.
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
            append("priceLevel", priceLevel)
            // startTariffArea is the only optional parameter; it is left out when null.
            startTariffArea?.let { append("startTariffArea", it) }
        }
    }
}
