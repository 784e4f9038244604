package net.belteria.ticketing

import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.validator.AACTariffValidator
import net.belteria.ticketing.validator.VRSTariffValidator

/**
 * The default manager (VRR, North Rhine-Westphalia): the tariffs of its neighbouring NRW networks,
 * AAC and VRS, with a default TicketManagerConfig.
 */
class VRRTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend
) : TicketManager(
    shopBackend,
    efaBackend,
    personalizationBackend,
    TicketManagerConfig(),
    listOf(
        AACTariffValidator(),
        VRSTariffValidator()
    )
)
