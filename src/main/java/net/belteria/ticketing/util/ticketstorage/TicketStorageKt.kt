@file:JvmName("TicketStorageKt")

package net.belteria.ticketing.util.ticketstorage

import net.belteria.common.logger.Logging

/**
 * Uses the same logger name as the persistence file, so both write to one log category.
 */
private val logger by lazy { Logging.logger("TicketStorage") }
