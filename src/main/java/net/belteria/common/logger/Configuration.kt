package net.belteria.common.logger

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.util.concurrent.CopyOnWriteArraySet

/** Receives every message that passes the configured level. */
interface Appender {
    fun append(level: LoggingLevel, name: String, tag: String?, t: Throwable?, message: String)
}

/** The appenders that messages go to, and the level they must reach. */
object Configuration {
    /**
     * Copy-on-write, so appenders can be added or removed while messages are being sent.
     */
    private val appenders = CopyOnWriteArraySet<Appender>()

    /**
     * Volatile so that a level set on one thread is seen by loggers on other threads.
     */
    @Volatile
    internal var logLevel = LoggingLevel.DEBUG

    fun setLogLevel(level: LoggingLevel) {
        logLevel = level
    }

    /** Adding an appender that is already there changes nothing. */
    fun addAppender(appender: Appender) {
        appenders.add(appender)
    }

    fun removeAppender(appender: Appender) {
        appenders.remove(appender)
    }

    /**
     * With no appenders nothing is enabled, so message lambdas are not run.
     */
    internal fun isEnabled(level: LoggingLevel) = level >= logLevel && appenders.isNotEmpty()

    internal fun append(level: LoggingLevel, name: String, tag: String?, t: Throwable?, message: String) {
        appenders.forEach { it.append(level, name, tag, t, message) }
    }
}

/**
 * Line form: time, level, [name], an optional "tag:", the message, then any stack trace on the
 * following lines.
 */
internal fun formatLine(level: LoggingLevel, name: String, tag: String?, t: Throwable?, message: String): String {
    val text = StringBuilder("${Instant.now()} ${level.name} [$name]")
    if (tag != null) text.append(" $tag:")
    text.append(' ').append(message)
    if (t != null) text.append('\n').append(StringWriter().also { t.printStackTrace(PrintWriter(it)) })
    return text.toString()
}

/** Writes each message to standard output. */
object ConsoleOutputAppender : Appender {
    override fun append(level: LoggingLevel, name: String, tag: String?, t: Throwable?, message: String) =
        println(formatLine(level, name, tag, t, message))
}

/** Appends the messages of at least [level] to [file]. */
internal data class FileAppender(val file: File, val level: LoggingLevel) : Appender {
    override fun append(level: LoggingLevel, name: String, tag: String?, t: Throwable?, message: String) {
        // Each file keeps its own level on top of the global one.
        if (level < this.level) return
        // The lock is on the class, not the instance, so two appenders for the same file never
        // interleave their lines.
        synchronized(FileAppender::class.java) {
            file.parentFile?.mkdirs()
            file.appendText(formatLine(level, name, tag, t, message) + "\n")
        }
    }
}
