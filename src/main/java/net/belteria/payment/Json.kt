package net.belteria.payment

import net.belteria.common.util.jsonCommonParser
import net.belteria.common.util.jsonNonstrict

/**
 * Reads the requests from the app and writes the results back, default values included.
 */
internal val json = jsonCommonParser

/**
 * Reads the payment server's answers and writes the request bodies.
 */
internal val httpJson = jsonNonstrict
