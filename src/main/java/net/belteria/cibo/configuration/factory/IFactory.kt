package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration

/** Makes the configuration of the backends it supports. */
interface IFactory {
    /**
     * ControllerFactory takes the first factory answering true, so a general factory must come
     * last.
     */
    fun isSupporting(organization: String, client: String): Boolean

    fun create(organization: String, client: String, url: String, options: Options): Configuration

    class Options(val enableFakeLocations: Boolean)
}
