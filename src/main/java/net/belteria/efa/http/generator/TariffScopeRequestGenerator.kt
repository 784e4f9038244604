/*
 * Builds the tariff-scope request: after the base generator's parameters, it adds the relation id
 * only when it is neither null nor empty, and always adds the net.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the tariff regions of a relation or a line net. */
class TariffScopeRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var relationID: String? = null
    var net: String = ""

    override val requestName: String = "XML_TARIFFSCOPE_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            relationID?.takeIf { it.isNotEmpty() }?.let { append("relationID", it) }
            // Sent even when empty, unlike relationID.
            append("net", net)
        }
    }
}
