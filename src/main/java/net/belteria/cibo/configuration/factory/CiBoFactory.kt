/*
 * Builds the default Configuration for any organization and client, and BB2Factory also uses it as
 * the base for amcon rlg, rvm and vku. Background refresh is turned on only when the URL belongs
 * to a test server. Each ticket's rules are the ETarif basic rules plus the suggestion variants of
 * the station and vehicle rules and a checkout reminder set to the shifted current time.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.common.util.DateTime

class CiBoFactory : IFactory {

    /**
     * Accepts every pair without checking it.
     */
    override fun isSupporting(organization: String, client: String): Boolean = true

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {
        val isTestServer = TestServer.isTestServer(url)
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url,
            areaOfValidity = ETarif.areaOfValidity,
            ticketTitle = "Cibo",
            enableBackgroundRefresh = isTestServer,
            supervisorRules = { ticket, config ->
                ETarif.basicRules(ticket, config, options) + listOf(
                    LeftStationITSuggestionRule(),
                    ExitVehicleBeOutSuggestionRule(),
                    RemindToCheckOutRule(DateTime().plus(config.timeDifference ?: 0))
                )
            }
        )
    }
}
