/*
 * Serializable record naming the current log file and the list of log files, encoded to JSON with
 * jsonNonstrict.
 */
package net.belteria.common.logger

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

@Serializable
data class LogFileInfo(
    val currentLogFile: String,
    val logFiles: List<String>
) {

    fun toJson() =
        jsonNonstrict.encodeToString(serializer(), this)

}
