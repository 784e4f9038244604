/*
 * Ticket manager that uses the default config with only the VRN tariff validator, and never lets
 * ticket detail requests include the price level.
 */
package net.belteria.ticketing

import kotlin.collections.listOf
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.validator.VRNTariffValidator

class VRNTicketManager(shopBackend: ShopBackend, efaBackend: EfaBackend, personalizationBackend: PersonalizationBackend)
    : TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(VRNTariffValidator())) {
    /**
     * Whatever the caller passes for addPriceLevel, even true, the base implementation receives
     * false; the product, the other two flags and the returned detail/error pair pass through
     * unchanged.
     */
    override suspend fun internalRequestTicketDetails(product: Product, addRelationId: Boolean, addOriginZone: Boolean, addPriceLevel: Boolean): Pair<TicketDetail?, TicketingError?> {
        // We set here addPriceLevel to false
        return super.internalRequestTicketDetails(product, addRelationId, addOriginZone, false)
    }
}
