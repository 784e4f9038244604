/*
 * Ticket manager with the default config and no overrides of its own; it only hands the base class
 * two tariff validators, with SWT listed before VRN.
 */
package net.belteria.ticketing

import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.validator.SWTTariffValidator
import net.belteria.ticketing.validator.VRNTariffValidator

@Suppress("unused")
class VRTTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend
) : TicketManager(
    shopBackend,
    efaBackend,
    personalizationBackend,
    TicketManagerConfig(),
    listOf(
        SWTTariffValidator(),
        VRNTariffValidator()
    )
)
