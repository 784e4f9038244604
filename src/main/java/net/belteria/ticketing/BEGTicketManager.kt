package net.belteria.ticketing

import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.validator.MVVTariffValidator

/**
 * Bavarian regional rail (BEG): its products are priced in the Bavarian zone tariff, so the MVV
 * tariff validator is applied, with a default TicketManagerConfig.
 */
class BEGTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend
) : TicketManager(
    shopBackend,
    efaBackend,
    personalizationBackend,
    TicketManagerConfig(),
    listOf(MVVTariffValidator())
)
