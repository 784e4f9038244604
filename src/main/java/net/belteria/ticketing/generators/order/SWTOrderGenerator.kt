package net.belteria.ticketing.generators.order

import net.belteria.ticketing.Product
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.extension.getProductOption

/** SWT orders name their zones by the route areas the SWT validator chose. */
class SWTOrderGenerator : OrderGenerator() {
    override fun generateZoneInfo(product: Product): OrderZoneInfo {
        val routeAreas = product.getProductOption<RouteAreasProductOption>()?.actualData
        // With no route areas (option missing or list empty), the base generator's zones are used.
        if (routeAreas.isNullOrEmpty()) return super.generateZoneInfo(product)
        // Only id and name are carried over.
        return OrderZoneInfo(routeAreas.map { RouteArea(it.id, it.name) })
    }
}
