package net.belteria.personalization.util

import net.belteria.common.logger.Logging

object Cache {
    private val logger = Logging.logger("Cache")

    /**
     * Shared store of the personalization library, ten minutes by default.
     */
    private val cache = net.belteria.common.util.Cache(10 * 60)

    /**
     * Drops every entry of the shared store at once.
     */
    fun clear() {
        logger.debug { "clear()" }
        cache.clear()
    }
}
