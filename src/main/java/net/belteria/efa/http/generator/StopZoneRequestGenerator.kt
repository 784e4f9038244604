/*
 * Builds the URL that asks for a stop's fare zones. Fields are set before request(), and the date
 * and time are read in the EFA's time zone.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the fare zones of a stop at a price level. */
class StopZoneRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var priceLevel: String? = null
    var name_szi: String = ""
    var dateTime: DateTime = DateTime()

    override val requestName: String = "XML_STOPZONE_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            // A null priceLevel leaves the parameter out entirely, while an empty name_szi is
            // still sent as an empty value.
            priceLevel?.let { append("priceLevel", it) }
            append("name_szi", name_szi)
            append("date", dateTime.date(efa.timeZone))
            append("time", dateTime.time(efa.timeZone))
        }
    }
}
