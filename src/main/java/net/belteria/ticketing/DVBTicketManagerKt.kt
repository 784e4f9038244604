/*
 * Shared logger for the DVB ticket manager's debug output.
 */
@file:JvmName("DVBTicketManagerKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logging

internal val logger = Logging.logger("DVBTicketManager")
