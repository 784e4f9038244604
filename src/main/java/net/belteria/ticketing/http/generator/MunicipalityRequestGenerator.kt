/*
 * Builds an XML_MUNICIPALITY_REQUEST. Callers set tariff, dateTime and optionally municipalityId,
 * then appendParameters adds them after the base generator's parameters, with date and time
 * formatted in the EFA's time zone.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the municipalities of a tariff, or the stops of one municipality. */
class MunicipalityRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var tariff: String = ""
    var dateTime: DateTime = DateTime()
    var municipalityId: Int? = null

    override val requestName: String = "XML_MUNICIPALITY_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff", tariff)
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
            // Sent only when set; a null id leaves the key out entirely.
            municipalityId?.let { append("municipalityId", it.toString()) }
        }
    }
}
