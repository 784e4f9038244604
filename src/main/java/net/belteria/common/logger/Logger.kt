package net.belteria.common.logger

/**
 * Logging contract with four overloads per level; messages are lambdas so text is only built when
 * a message passes the level.
 */
interface Logger {
    /**
     * msg is only called when the message will be written, so it may be costly to build. Overloads
     * without a tag or throwable leave them null.
     */
    fun trace(msg: () -> String)
    fun trace(t: Throwable?, msg: () -> String)
    fun trace(tag: String?, msg: () -> String)
    fun trace(tag: String?, t: Throwable?, msg: () -> String)

    fun debug(msg: () -> String)
    fun debug(t: Throwable?, msg: () -> String)
    fun debug(tag: String?, msg: () -> String)
    fun debug(tag: String?, t: Throwable?, msg: () -> String)

    fun info(msg: () -> String)
    fun info(t: Throwable?, msg: () -> String)
    fun info(tag: String?, msg: () -> String)
    fun info(tag: String?, t: Throwable?, msg: () -> String)

    fun warn(msg: () -> String)
    fun warn(t: Throwable?, msg: () -> String)
    fun warn(tag: String?, msg: () -> String)
    fun warn(tag: String?, t: Throwable?, msg: () -> String)

    fun error(msg: () -> String)
    fun error(t: Throwable?, msg: () -> String)
    fun error(tag: String?, msg: () -> String)
    fun error(tag: String?, t: Throwable?, msg: () -> String)
}
