package net.belteria.ticketing

import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.validator.WVVTariffValidator

/**
 * Uses the default config and only the WVV tariff validator.
 */
class WVVTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend
) : TicketManager(
    shopBackend,
    efaBackend,
    personalizationBackend,
    TicketManagerConfig(),
    listOf(WVVTariffValidator())
)
