package net.belteria.cibo.configuration.factory

import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

/** The eTarif (distance-based tariff of NRW): its area and the rules every eTarif trip has. */
object ETarif {
    /**
     * This builds a new value on each read. The names are lowercase, as AreaOfValidity.contains
     * requires.
     */
    val areaOfValidity: Configuration.AreaOfValidity
        get() = Configuration.AreaOfValidity(
            networks = setOf("vrr", "vrs", "avv", "wtb", "owl", "vgm", "vph", "vws", "vrl"),
            stations = listOf()
        )

    /** The trip ends at the latest maxTravelTimeMinutes after the ticket's start. */
    fun basicRules(ticket: Ticket, config: Configuration, options: IFactory.Options): List<Rule> {
        // Without a parseable validFrom, the trip starts now on the server's clock: device time
        // plus timeDifference, or plus 0 while it is unknown.
        val start = parseIso8601(ticket.validFrom) ?: DateTime().plus(config.timeDifference ?: 0)
        // With the default 120 minutes, end is start + 7200 s. The network rule uses the
        // configuration's area. The mock check is left out on a test server or with fake
        // locations.
        return listOfNotNull(
            MaxTravelTimeRule(start = start, end = start.plus(config.maxTravelTimeMinutes * 60)),
            ValidTrafficNetworkRule(config.areaOfValidity),
            if (!TestServer.isTestServer(config.baseUrl) && !options.enableFakeLocations) MockLocationRule() else null
        )
    }
}
