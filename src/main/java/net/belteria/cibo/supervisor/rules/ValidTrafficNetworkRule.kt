package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.tracking.Event

/** Checks out when the stops found all lie outside the area of validity (their networks known). */
class ValidTrafficNetworkRule(private val areaOfValidity: Configuration.AreaOfValidity) : Rule() {
    override fun check(event: Event): Rule.Decision? {
        // Stops with unknown networks are ignored. With none left, the rule says nothing.
        val stops = event.stopInfo?.filter { it.nets != null }.orEmpty()
        // One stop inside the area, by station id or network, is enough. Only when every remaining
        // stop lies outside does it check out.
        if (stops.isEmpty() || stops.any { stop -> areaOfValidity.contains(stop.id, stop.nets!!.map { it.name }) }) return null
        return Rule.Decision(NotificationCode.LeftValidTrafficNetwork, CheckOutType.BeOutLeftValidTrafficNetwork)
    }
}
