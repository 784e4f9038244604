package net.belteria.cibo.configuration

import net.belteria.cibo.Ticket
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.supervisor.rules.Rule

/** What a backend (organization and client) is: its URL, texts, area of validity and supervisor rules. */
data class Configuration(
    val organization: String,
    val client: String,
    val baseUrl: String,
    val i18nSource: I18nSource = I18nDefaultImpl(),
    val maxTravelTimeMinutes: Int = 120,
    val areaOfValidity: AreaOfValidity,
    val ticketTitle: String,
    val enableBackgroundRefresh: Boolean,
    val supervisorRules: (Ticket, Configuration) -> List<Rule>,
) {
    /** The server's clock minus the device's, in seconds, once a server answer told it. */
    var timeDifference: Int? = null

    /** Tracking bundles go to the same backend. */
    val trackingUrl: String
        get() = baseUrl

    /**
     * Where a check-in is valid: stops of one of the networks, and the stations (global ids)
     * named besides.
     */
    data class AreaOfValidity(
        val networks: Set<String>,
        val stations: List<String>,
    ) {
        /**
         * Stop networks are lowercased before matching, so networks must hold lowercase names:
         * "VRR" matches "vrr". Station ids must match exactly. One match of either kind is enough.
         */
        fun contains(globalId: String, nets: Collection<String>) =
            globalId in stations || nets.any { it.lowercase() in networks }
    }
}
