package net.belteria.ticketing.generators.productoptions

import net.belteria.common.logger.Logging

/**
 * Logger tagged "ProductOptionGenerator", shared by every declaration in this file.
 */
private val logger = Logging.logger("ProductOptionGenerator")
