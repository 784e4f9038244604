package net.belteria.ticketing.data.shop

import net.belteria.common.logger.Logging

/**
 * One logger shared by everything in this file, tagged "ShoppingCart".
 */
private val logger = Logging.logger("ShoppingCart")
