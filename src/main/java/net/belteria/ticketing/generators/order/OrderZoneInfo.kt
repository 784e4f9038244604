package net.belteria.ticketing.generators.order

import net.belteria.ticketing.data.shop.RouteArea

/** The zones an order runs through: origin first, target last. */
data class OrderZoneInfo(
    val routeAreas: List<RouteArea>,
)
