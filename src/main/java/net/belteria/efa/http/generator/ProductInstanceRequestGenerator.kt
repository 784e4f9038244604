/*
 * Builds the URL that asks for a product's instances. Set priceLevel, productId and
 * tariffAuthority before calling request(). They are appended after the base and additional
 * parameters, and each is sent as an empty value when left unset.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/** Asks for the instances (areas) of a ticket product at a price level. */
class ProductInstanceRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    var priceLevel: String = ""
    var productId: String = ""
    var tariffAuthority: String = ""

    override val requestName: String = "XML_PRODUCTINSTANCE_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            append("priceLevel", priceLevel)
            append("productId", productId)
            append("tariffAuthority", tariffAuthority)
        }
    }
}
