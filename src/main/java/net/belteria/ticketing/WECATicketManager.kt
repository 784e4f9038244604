package net.belteria.ticketing

import net.belteria.common.util.Context
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.security.DateTimeTamperDetection
import net.belteria.ticketing.security.Security
import net.belteria.ticketing.validator.BritishRailTariffValidator
import net.belteria.ticketing.validator.FirstTariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator

/**
 * West of England (WECA): First buses, British Rail and the WTB tariff, validities in UK time.
 * Tickets can be activated offline, their validity counted from the device clock, so the clock
 * is watched for being set back (DateTimeTamperDetection, stored under the given context).
 */
class WECATicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend,
    context: Context
) : TicketManager(
    shopBackend,
    efaBackend,
    personalizationBackend,
    TicketManagerConfig(timeZone = "Europe/London", canActivateTicketsOffline = true),
    listOf(
        FirstTariffValidator(),
        BritishRailTariffValidator(),
        WTBTariffValidator()
    ),
    Security(listOf(DateTimeTamperDetection(context)))
)
