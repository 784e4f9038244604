/*
 * Renders log calls as plain text: the logger name in brackets, then the tag if the overload takes
 * one, the message, and any cause chain. Each method invokes msg at once.
 */
package net.belteria.navigation.logging

internal object Formatter {

    fun formatMessage(loggerName: String, msg: () -> String): String {
        return "[$loggerName] ${msg()}"
    }

    fun formatMessage(loggerName: String, msg: () -> String, t: Throwable?): String {
        return "[$loggerName] ${msg()}${t.asLogMessage()}"
    }

    /**
     * A null tag is inserted by the string template as the text "null".
     */
    fun formatMessage(loggerName: String, tag: String?, msg: () -> String): String {
        return "[$loggerName] $tag ${msg()}"
    }

    fun formatMessage(loggerName: String, tag: String?, msg: () -> String, t: Throwable?): String {
        return "[$loggerName] $tag ${msg()}${t.asLogMessage()}"
    }

    // Lists the throwable and each of its causes, stopping at a self-referencing cause
    private fun Throwable?.asLogMessage(): String {
        var msg = ""
        // For A caused by B, where B has no cause, the result is ", Caused by: 'A', Caused by:
        // 'B'"; a null receiver gives an empty string.
        var throwable: Throwable? = this ?: return ""
        while (throwable != null && throwable.cause != throwable) {
            msg += ", Caused by: '$throwable'"
            throwable = throwable.cause
        }
        return msg
    }
}
