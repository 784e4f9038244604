package net.belteria.common.logger

import net.belteria.common.util.Context
import java.io.File

/**
 * The log file of one library, `logs/<name>.log` in the app's files folder: [addAppender] sends the
 * messages there, and [getLogFilePaths] gives the paths that exist, for the app to hand on.
 */
class LogFileHelper(private val name: String, context: Context) {
    private val folder = File(context.ctx.filesDir, "logs")
    private val currentLogFile = File(folder, "$name.log")

    fun addAppender(level: LoggingLevel) {
        // Each call adds an appender. FileAppender is a data class, so one with the same file and
        // level equals an earlier one and is not added again.
        Configuration.addAppender(FileAppender(currentLogFile, level))
    }

    /**
     * Matches by prefix, so files of other libraries whose names start with this name are listed
     * too. The result is sorted by path.
     */
    fun getLogFilePaths(): List<String> =
        folder.listFiles { f -> f.name.startsWith(name) }.orEmpty().map { it.absolutePath }.sorted()
}
