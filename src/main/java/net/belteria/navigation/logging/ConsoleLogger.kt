/*
 * Implements Logger by handing every call, with its tag, throwable and message lambda unchanged,
 * to a logger obtained from Logging for this instance's name. It does nothing else, so unlike
 * NavigationLogger it produces no notifications.
 */
package net.belteria.navigation.logging

import net.belteria.common.logger.Logging

class ConsoleLogger(val name: String) : Logger {
    /**
     * Created once per instance; named returns a new ConsoleLogger, which gets its own underlying
     * logger for the combined name.
     */
    private val logger = Logging.logger(name)

    /**
     * Starts with an empty name, so the first named call uses the given name as is.
     */
    constructor() : this("")

    /**
     * Child names are joined with a space: from the empty name, named("Nav") gives "Nav", and
     * calling named("HTTP") on that gives "Nav HTTP".
     */
    override fun named(name: String): Logger {
        return if (this.name.isEmpty()) {
            ConsoleLogger(name)
        } else {
            ConsoleLogger("${this.name} $name")
        }
    }

    /**
     * The message lambda is not invoked here; whether and when it runs is left to the underlying
     * logger.
     */
    override fun trace(msg: () -> String) =
        logger.trace(msg)

    override fun trace(t: Throwable?, msg: () -> String) =
        logger.trace(t, msg)

    override fun trace(tag: String?, msg: () -> String) =
        logger.trace(tag, msg)

    override fun trace(tag: String?, t: Throwable?, msg: () -> String) =
        logger.trace(tag, t, msg)

    override fun debug(msg: () -> String) =
        logger.debug(msg)

    override fun debug(t: Throwable?, msg: () -> String) =
        logger.debug(t, msg)

    override fun debug(tag: String?, msg: () -> String) =
        logger.debug(tag, msg)

    override fun debug(tag: String?, t: Throwable?, msg: () -> String) =
        logger.debug(tag, t, msg)

    override fun info(msg: () -> String) =
        logger.info(msg)

    override fun info(t: Throwable?, msg: () -> String) =
        logger.info(t, msg)

    override fun info(tag: String?, msg: () -> String) =
        logger.info(tag, msg)

    override fun info(tag: String?, t: Throwable?, msg: () -> String) =
        logger.info(tag, t, msg)

    override fun warn(msg: () -> String) =
        logger.warn(msg)

    override fun warn(t: Throwable?, msg: () -> String) =
        logger.warn(t, msg)

    override fun warn(tag: String?, msg: () -> String) =
        logger.warn(tag, msg)

    override fun warn(tag: String?, t: Throwable?, msg: () -> String) =
        logger.warn(tag, t, msg)

    override fun error(msg: () -> String) =
        logger.error(msg)

    override fun error(t: Throwable?, msg: () -> String) =
        logger.error(t, msg)

    override fun error(tag: String?, msg: () -> String) =
        logger.error(tag, msg)

    override fun error(tag: String?, t: Throwable?, msg: () -> String) =
        logger.error(tag, t, msg)
}
