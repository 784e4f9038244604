package net.belteria.ticketing.config

/** Settings of a ticket manager that differ between customers. */
data class TicketManagerConfig(
    /** The time zone that ticket validities are computed in. */
    val timeZone: String = "Europe/Berlin",
    /** Whether a ticket can be activated while offline (its activation is sent later). */
    val canActivateTicketsOffline: Boolean = false,
)
