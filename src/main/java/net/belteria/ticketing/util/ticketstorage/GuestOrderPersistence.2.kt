package net.belteria.ticketing.util.ticketstorage

import net.belteria.common.logger.Logging

/**
 * Created on first use, so it doesn't exist until a message is logged.
 */
private val guestOrderLogger by lazy { Logging.logger("TicketStorage") }
