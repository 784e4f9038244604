/*
 * Implements Logger by forwarding each call to a logger obtained from Logging; info, warn and
 * error also pass a Formatter-rendered text to the Recorder as a notification. Trace and debug
 * only forward. The Recorder is shared: each logger derived through named receives the same
 * instance, so notifications from all of them reach one place.
 */
package net.belteria.navigation.logging

import net.belteria.common.logger.Logging
import net.belteria.navigation.util.Recorder

class NavigationLogger(private val name: String, private val recorder: Recorder) : Logger {
    /**
     * Each instance, including each one returned by named, gets its own underlying logger for its
     * full name.
     */
    private val logger = Logging.logger(name)

    /**
     * Names combine as in ConsoleLogger: "Nav" named "HTTP" becomes "Nav HTTP", with the recorder
     * passed on unchanged.
     */
    override fun named(name: String): Logger {
        return if (this.name.isEmpty()) {
            NavigationLogger(name, recorder)
        } else {
            NavigationLogger("${this.name} $name", recorder)
        }
    }

    override fun trace(msg: () -> String) =
        logger.trace(msg)

    override fun trace(tag: String?, msg: () -> String) =
        logger.trace(tag, msg)

    override fun trace(tag: String?, t: Throwable?, msg: () -> String) =
        logger.trace(tag, t, msg)

    override fun trace(t: Throwable?, msg: () -> String) =
        logger.trace(t, msg)

    override fun debug(msg: () -> String) =
        logger.debug(msg)

    override fun debug(tag: String?, msg: () -> String) =
        logger.debug(tag, msg)

    override fun debug(tag: String?, t: Throwable?, msg: () -> String) =
        logger.debug(tag, t, msg)

    override fun debug(t: Throwable?, msg: () -> String) =
        logger.debug(t, msg)

    /**
     * The underlying log runs first, then the notification. Formatter invokes msg, so at info
     * level and above the message text is always built and may be built again by the underlying
     * logger; message lambdas should give the same text on each call.
     */
    override fun info(msg: () -> String) {
        logger.info(msg)
        recorder.addNotification(Formatter.formatMessage(name, msg))
    }

    override fun info(tag: String?, msg: () -> String) {
        logger.info(tag, msg)
        recorder.addNotification(Formatter.formatMessage(name, tag, msg))
    }

    override fun info(tag: String?, t: Throwable?, msg: () -> String) {
        logger.info(tag, t, msg)
        // The notification includes the tag and the cause chain: name Nav, tag route, message
        // failed and a throwable A give "[Nav] route failed, Caused by: 'A'".
        recorder.addNotification(Formatter.formatMessage(name, tag, msg, t))
    }

    override fun info(t: Throwable?, msg: () -> String) {
        logger.info(t, msg)
        recorder.addNotification(Formatter.formatMessage(name, msg, t))
    }

    override fun warn(msg: () -> String) {
        logger.warn(msg)
        recorder.addNotification(Formatter.formatMessage(name, msg))
    }

    override fun warn(tag: String?, msg: () -> String) {
        logger.warn(tag, msg)
        recorder.addNotification(Formatter.formatMessage(name, tag, msg))
    }

    override fun warn(tag: String?, t: Throwable?, msg: () -> String) {
        logger.warn(tag, t, msg)
        recorder.addNotification(Formatter.formatMessage(name, tag, msg, t))
    }

    override fun warn(t: Throwable?, msg: () -> String) {
        logger.warn(t, msg)
        recorder.addNotification(Formatter.formatMessage(name, msg, t))
    }

    override fun error(msg: () -> String) {
        logger.error(msg)
        recorder.addNotification(Formatter.formatMessage(name, msg))
    }

    override fun error(tag: String?, msg: () -> String) {
        logger.error(tag, msg)
        recorder.addNotification(Formatter.formatMessage(name, tag, msg))
    }

    override fun error(tag: String?, t: Throwable?, msg: () -> String) {
        logger.error(tag, t, msg)
        recorder.addNotification(Formatter.formatMessage(name, tag, msg, t))
    }

    override fun error(t: Throwable?, msg: () -> String) {
        logger.error(t, msg)
        recorder.addNotification(Formatter.formatMessage(name, msg, t))
    }
}
