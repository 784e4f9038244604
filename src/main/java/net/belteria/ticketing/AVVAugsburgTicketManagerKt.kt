/*
 * Declares a file-private logger tagged AVVTicketManager; JvmName sets the JVM facade class name.
 */
@file:JvmName("AVVAugsburgTicketManagerKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

private val logger: Logger = Logging.logger("AVVTicketManager")
