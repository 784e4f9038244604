/*
 * Declares the tariff requests ticketing sends to an EFA as one abstract, suspending contract that
 * a network implements against defaultEfa. Most requests return a Pair of result and
 * TicketingError, so a caller must check both halves and not read a null result as the only
 * failure. requestMunicipalityStops adds a String as a third value, and requestProductInstance has
 * no error slot at all.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.util.DateTime
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.efa.model.EFA
import net.belteria.ticketing.Municipality
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.StopTariff
import net.belteria.ticketing.data.TariffRegion
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.error.TicketingError

/** The tariff questions ticketing asks an EFA (its ticketing macros). */
abstract class TicketingEfaNetworkProvider {
    /**
     * Declared var, so the EFA the requests go to can be replaced after the provider exists.
     */
    abstract var defaultEfa: EFA

    /**
     * A failure can only show as a null list here, because the return type carries no
     * TicketingError.
     */
    abstract suspend fun requestProductInstance(priceLevel: String, productId: String, tariffAuthority: String): List<ProductInstance>?

    abstract suspend fun requestStopZone(priceLevel: String? = null, name_szi: String, dateTime: DateTime): Pair<List<ZoneInfo>?, TicketingError?>

    /**
     * Only tariff, ticketId and dateTime are required; the rest default to null, so a caller
     * passes just the ones it needs.
     */
    abstract suspend fun requestTicketDetails(
        tariff: String,
        ticketId: String,
        dateTime: DateTime,
        relationId: String? = null,
        priceLevel: String? = null,
        originZone: String? = null,
        targetZone: String? = null,
        productID: String? = null,
        viaZone: String? = null
    ): Pair<TicketDetail?, TicketingError?>

    abstract suspend fun requestTicketType(tariff: String, dateTime: DateTime, type: String): Pair<List<TicketDetail>?, TicketingError?>

    abstract suspend fun requestTicketProduct(tariff: String, dateTime: DateTime, ticketID: String, relationIdParameters: Map<String, String>): Pair<List<TicketDetail>?, TicketingError?>

    abstract suspend fun requestTariffArea(tariff: String, dateTime: DateTime, ticketID: String, priceLevel: String, startTariffArea: String? = null): Pair<List<TicketDetail>?, TicketingError?>

    abstract suspend fun requestStopTariff(tariff: String, ticketType: String, stopId: String, dateTime: DateTime): Pair<List<StopTariff>?, TicketingError?>

    abstract suspend fun requestTariffRegions(relationId: String?, lineNumber: String): Pair<List<TariffRegion>?, TicketingError?>

    abstract suspend fun requestMunicipalities(tariff: String): Pair<List<Municipality>?, TicketingError?>

    abstract suspend fun requestMunicipalityStops(tariff: String, municipalityId: Int): Triple<List<TicketStop>?, String?, TicketingError?>

    /**
     * Returns the EFA's own response type rather than a ticketing model.
     */
    abstract suspend fun requestRelationOrigDest(origin: String, destination: String, tariff: String, productId: String?, dateTime: DateTime): Pair<RelationsForOrigDestResponse?, TicketingError?>
}
