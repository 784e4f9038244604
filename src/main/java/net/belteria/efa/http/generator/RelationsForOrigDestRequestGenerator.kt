/*
 * Builds the relations request for an origin and destination under a given tariff and product,
 * appending these fixed values after the base generator's parameters.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class RelationsForOrigDestRequestGenerator(
    val tariff: String,
    val dateTime: DateTime,
    val origin: String,
    val destination: String,
    val productId: String,
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    companion object {
        private var defaultGenerator: EFARequestGenerator? = null

        /**
         * The getter falls back to EFARequestGenerator.default whenever no generator has been set
         * for this class.
         */
        var default: EFARequestGenerator
            get() = if (defaultGenerator != null) defaultGenerator!! else EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }

        /**
         * The generator default is read on each call, so a later change to default affects every
         * call made after it.
         */
        fun fromDefault(
            tariff: String,
            dateTime: DateTime,
            origin: String,
            destination: String,
            productId: String,
            generator: EFARequestGenerator? = default
        ): RelationsForOrigDestRequestGenerator {
            return RelationsForOrigDestRequestGenerator(tariff, dateTime, origin, destination, productId, generator)
        }
    }

    override val requestName: String = "XML_RELATIONSFORORIGDEST_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("tariff",tariff)
            // Unlike the waypoint request, date and time here are formatted without passing the
            // EFA's time zone.
            append("date",dateTime.date())
            append("time",dateTime.time())
            append("origin",origin)
            append("destination",destination)
            append("productId",productId)
        }
    }
}
