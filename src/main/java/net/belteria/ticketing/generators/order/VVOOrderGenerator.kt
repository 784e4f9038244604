package net.belteria.ticketing.generators.order

import net.belteria.ticketing.Product
import net.belteria.ticketing.data.shop.RouteArea

/** VVO orders name their zones by the areas of the ticket's relation, as the EFA priced it. */
class VVOOrderGenerator : OrderGenerator() {
    override fun generateZoneInfo(product: Product): OrderZoneInfo {
        // Only the first relation's areas count. With no child product, detail or relation, the
        // base generator's zones are used.
        val areas = product.activeChildProduct?.ticketDetail?.relationKeys?.firstOrNull()?.areas
        if (areas.isNullOrEmpty()) return super.generateZoneInfo(product)
        return OrderZoneInfo(areas.map { RouteArea(it.id, it.name) })
    }
}
