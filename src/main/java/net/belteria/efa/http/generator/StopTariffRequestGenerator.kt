/*
 * Builds the URL that asks for a stop's tariffs. The text fields are set before request() and sent
 * empty when left unset. The date and time are written in the EFA's time zone; an empty zone means
 * the device's zone.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the tariffs (zones) a stop belongs to for a ticket type. */
class StopTariffRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var tariff: String = ""
    var ticketType: String = ""
    var name_tfs: String = ""
    /**
     * This defaults to the moment the generator was created, not to when request() runs.
     */
    var dateTime: DateTime = DateTime()

    override val requestName: String = "XML_STOPTARIFF_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff", tariff)
            append("ticketType", ticketType)
            append("name_tfs", name_tfs)
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
        }
    }
}
