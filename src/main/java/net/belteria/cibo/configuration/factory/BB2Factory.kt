/*
 * Builds the Configuration for a fixed set of organization and client pairs and picks an i18n
 * source from the client alone. For amcon with rlg, rvm or vku, it reuses CiBoFactory's
 * configuration and replaces only the i18n source. For bb2 under either organization, it builds
 * its own configuration with a 120-minute travel limit and background refresh turned on.
 * Supervisor rules come from a lambda that runs per ticket, so each rule list uses the current
 * time shifted by config.timeDifference, which counts as 0 when null.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.customizers.bb2.BB2I18nSource
import net.belteria.cibo.customizers.bb2.RLGI18nSource
import net.belteria.cibo.customizers.bb2.RVMI18nSource
import net.belteria.cibo.customizers.bb2.VKUI18nSource
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

class BB2Factory : IFactory {
    /**
     * Returns true only for westfalen/bb2 and for amcon with bb2, rlg, vku or rvm, so a pair such
     * as westfalen/rlg returns false.
     */
    override fun isSupporting(organization: String, client: String): Boolean
        = (organization == "westfalen" && client == "bb2")
            || (organization == "amcon" && client == "bb2")
            || (organization == "amcon" && client == "rlg")
            || (organization == "amcon" && client == "vku")
            || (organization == "amcon" && client == "rvm")

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {
        // The match ignores organization, and the else branch is never reached for the pairs that
        // isSupporting accepts.
        val i18nSource: I18nSource = when (client) {
            "bb2" -> BB2I18nSource()
            "rlg" -> RLGI18nSource()
            "rvm" -> RVMI18nSource()
            "vku" -> VKUI18nSource()
            else -> I18nDefaultImpl()
        }
        val isAmcon = organization == "amcon"

        // Only amcon reaches this branch, so bb2 under either organization goes to the else
        // branch.
        if (isAmcon && listOf("rlg", "rvm", "vku").contains(client)) {
            val defaultConfig = CiBoFactory().create(organization, client, url, options)

            // we are simply adjusting the i18n source:

            return defaultConfig.copy(i18nSource = i18nSource)
        } else {
            return Configuration(
                organization = organization,
                client = client,
                baseUrl = url,
                i18nSource = i18nSource,
                maxTravelTimeMinutes = 120,
                areaOfValidity = if (isAmcon) ETarif.areaOfValidity else BB2Rules.areaOfValidity,
                ticketTitle = if (isAmcon) "Cibo" else "TicketShop",
                enableBackgroundRefresh = true,
                supervisorRules = { ticket, config ->
                    val supervisorRules = if (isAmcon) {
                        // For amcon bb2, the ETarif basic rules are followed by the BB2 additional
                        // rules, with the reminder time computed when the lambda runs.
                        ETarif.basicRules(ticket, config, options) + BB2Rules.additionalRules(DateTime().plus(config.timeDifference ?: 0))
                    } else {
                        BB2Rules.getRules(ticket, config, options)
                    }
                    supervisorRules
                }
            )
        }
    }

    object BB2Rules {
        /**
         * The value is in hours: 6 becomes 60 * 60 * 6 = 21600, which is passed to plus when the
         * ticket has no usable validTo.
         */
        private const val  maxTicketValidity = 6
        /**
         * Builds the rule list for westfalen bb2 tickets.
         */
        fun getRules(ticket: Ticket, config: Configuration, options: IFactory.Options): List<Rule> {
            val now = DateTime().plus(config.timeDifference ?: 0)

            // When parseIso8601 returns null, the travel window starts at the shifted current
            // time.
            val validFrom = parseIso8601(ticket.validFrom) ?: now
            val validTo = parseIso8601(ticket.validTo) ?: validFrom.plus(60 * 60 * maxTicketValidity)

            // The list is typed Rule? so the mock-location slot can hold null, which filterNotNull
            // then removes. MockLocationRule is added only when the base URL is not a test server
            // and fake locations are off.
            val rules = listOf<Rule?>(
                MaxTravelTimeRule(start = validFrom, end = validTo),
                ValidTrafficNetworkRule(config.areaOfValidity),
            ) + additionalRules(now) + listOf(
                if (!TestServer.isTestServer(config.baseUrl) && !options.enableFakeLocations)
                    MockLocationRule() else null
            )
            return rules.filterNotNull()
        }

        /**
         * The getter builds a new AreaOfValidity on each access, with no stations listed.
         */
        val areaOfValidity: Configuration.AreaOfValidity
            get() = Configuration.AreaOfValidity(
                networks = setOf("vrr", "wtb", "owl", "vgm", "vph", "vws", "vrl", "mvv", "vvs"),
                stations = listOf()
            )

        /**
         * Shared by getRules and the amcon bb2 path, with now passed on to RemindToCheckOutRule.
         */
        fun additionalRules(now: DateTime) = listOf<Rule>(
            MaxStopStayDurationRule(),
            LeftStationITRule(),
            ExitVehicleBeOutRule(),
            RemindToCheckOutRule(now)
        )
    }
}
