/*
 * Silences logging: each override here returns Unit without doing anything, so code that expects a
 * Logger can be given this object instead of a real one. The message lambdas are never invoked, so
 * any cost or exception from building a message does not arise.
 */
package net.belteria.navigation.logging

/**
 * A [Logger] implementation that performs no logging.
 */
public object NoLogger : Logger {

    /**
     * Returns the same singleton whatever the name is, so any logger derived through it also
     * discards everything.
     */
    override fun named(name: String): Logger = NoLogger

    /**
     * The tag and throwable are never inspected, so null and non-null arguments behave the same.
     */
    override fun debug(tag: String?, t: Throwable?, msg: () -> String) = Unit

    override fun debug(tag: String?, msg: () -> String) = Unit

    override fun debug(t: Throwable?, msg: () -> String) = Unit

    override fun debug(msg: () -> String) = Unit

    override fun error(tag: String?, t: Throwable?, msg: () -> String) = Unit

    override fun error(tag: String?, msg: () -> String) = Unit

    override fun error(t: Throwable?, msg: () -> String) = Unit

    override fun error(msg: () -> String) = Unit

    override fun info(tag: String?, t: Throwable?, msg: () -> String) = Unit

    override fun info(tag: String?, msg: () -> String) = Unit

    override fun info(t: Throwable?, msg: () -> String) = Unit

    override fun info(msg: () -> String) = Unit

    override fun trace(tag: String?, t: Throwable?, msg: () -> String) = Unit

    override fun trace(tag: String?, msg: () -> String) = Unit

    override fun trace(t: Throwable?, msg: () -> String) = Unit

    override fun trace(msg: () -> String) = Unit

    override fun warn(tag: String?, t: Throwable?, msg: () -> String) = Unit

    override fun warn(tag: String?, msg: () -> String) = Unit

    override fun warn(t: Throwable?, msg: () -> String) = Unit

    override fun warn(msg: () -> String) = Unit
}
