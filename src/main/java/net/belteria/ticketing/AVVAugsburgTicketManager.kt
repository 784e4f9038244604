/*
 * Binds TicketManager to one fixed setup and passes the caller's three backends straight through
 * to it.
 */
package net.belteria.ticketing

/**
 * The config is a fresh default TicketManagerConfig, and AVVTariffValidator is the only tariff
 * validator in the list.
 */
class AVVAugsburgTicketManager(
    shopBackend: net.belteria.ticketing.http.model.ShopBackend,
    efaBackend: net.belteria.ticketing.http.model.EfaBackend,
    personalizationBackend: net.belteria.ticketing.http.model.PersonalizationBackend
) : net.belteria.ticketing.TicketManager(
    shopBackend = shopBackend,
    efaBackend = efaBackend,
    personalizationBackend = personalizationBackend,
    ticketManagerConfig = net.belteria.ticketing.config.TicketManagerConfig(),
    tariffValidators = listOf(net.belteria.ticketing.validator.AVVTariffValidator()),
)
