/*
 * Hands out loggers that pass each call on to Configuration. Every override maps its level, plus
 * whichever of tag and throwable it takes, onto one private log method. Null stands in for the
 * arguments an overload does not take. The message lambda runs only once Configuration reports
 * that the level reaches the configured one and that some appender exists. As a result, a costly
 * message is never built when it would be dropped.
 */
package net.belteria.common.logger

/** Gives named loggers that write to the appenders of [Configuration]. */
object Logging {
    /**
     * Each call makes a new instance; a logger holds only its name, so two loggers with the same
     * name behave alike.
     */
    fun logger(name: String): Logger = ConfiguredLogger(name)
}

private class ConfiguredLogger(private val name: String) : Logger {
    private fun log(level: LoggingLevel, tag: String?, t: Throwable?, msg: () -> String) {
        // The level and the appender set are read on every call, so a later setLogLevel or
        // addAppender takes effect at once. Each appender may still drop the message by its own
        // minimum, as FileAppender does.
        if (Configuration.isEnabled(level)) Configuration.append(level, name, tag, t, msg())
    }

    /**
     * The overloads differ only in what they forward; leaving out a tag or throwable is the same
     * as passing null.
     */
    override fun trace(msg: () -> String) = log(LoggingLevel.TRACE, null, null, msg)
    override fun trace(t: Throwable?, msg: () -> String) = log(LoggingLevel.TRACE, null, t, msg)
    override fun trace(tag: String?, msg: () -> String) = log(LoggingLevel.TRACE, tag, null, msg)
    override fun trace(tag: String?, t: Throwable?, msg: () -> String) = log(LoggingLevel.TRACE, tag, t, msg)

    override fun debug(msg: () -> String) = log(LoggingLevel.DEBUG, null, null, msg)
    override fun debug(t: Throwable?, msg: () -> String) = log(LoggingLevel.DEBUG, null, t, msg)
    override fun debug(tag: String?, msg: () -> String) = log(LoggingLevel.DEBUG, tag, null, msg)
    override fun debug(tag: String?, t: Throwable?, msg: () -> String) = log(LoggingLevel.DEBUG, tag, t, msg)

    override fun info(msg: () -> String) = log(LoggingLevel.INFO, null, null, msg)
    override fun info(t: Throwable?, msg: () -> String) = log(LoggingLevel.INFO, null, t, msg)
    override fun info(tag: String?, msg: () -> String) = log(LoggingLevel.INFO, tag, null, msg)
    override fun info(tag: String?, t: Throwable?, msg: () -> String) = log(LoggingLevel.INFO, tag, t, msg)

    override fun warn(msg: () -> String) = log(LoggingLevel.WARN, null, null, msg)
    override fun warn(t: Throwable?, msg: () -> String) = log(LoggingLevel.WARN, null, t, msg)
    override fun warn(tag: String?, msg: () -> String) = log(LoggingLevel.WARN, tag, null, msg)
    override fun warn(tag: String?, t: Throwable?, msg: () -> String) = log(LoggingLevel.WARN, tag, t, msg)

    override fun error(msg: () -> String) = log(LoggingLevel.ERROR, null, null, msg)
    override fun error(t: Throwable?, msg: () -> String) = log(LoggingLevel.ERROR, null, t, msg)
    override fun error(tag: String?, msg: () -> String) = log(LoggingLevel.ERROR, tag, null, msg)
    override fun error(tag: String?, t: Throwable?, msg: () -> String) = log(LoggingLevel.ERROR, tag, t, msg)
}
