package net.belteria.navigation.util

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.navigation.Record
import net.belteria.navigation.StateChange

/**
 * Records navigation data into a file. The file is rewritten on every state change and whenever
 * [save] is called.
 *
 * The filename syntax is 'record-$date-$time.json'. The data is in a single line json string
 * format.
 */
class FileRecorder(private val file: File) : Recorder() {
    /**
     * Lists recorded files from the temp folder as full paths, newest first; sorting the
     * timestamped names descending orders them by time.
     */
    companion object {
        fun availableRecords(context: Context) =
            context.resourcesManager
                .tempFolder()
                .let { folder ->
                    FileManager.ls(folder)
                        .asSequence()
                        .filter { it.startsWith("record-") }
                        .map { "$folder/$it" }
                        .sortedDescending()
                        .toList()
                }

        fun createFileInFolder(folder: String) = File(folder).createFileInFolder()

        /**
         * Seconds resolution, so two recorders created within the same second get the same
         * filename.
         */
        private fun File.createFileInFolder() =
            "/record-${DateTime().format("yyMMdd-HHmmss")}.json"
                .let { File("${path().trimEnd('/')}$it") }
    }

    /**
     * Each recorder built from a context writes to a new timestamped file in the temp folder.
     */
    constructor(context: Context) : this(
        createFileInFolder(context.resourcesManager.tempFolder()),
    )

    /**
     * Saving after every state change keeps the file current if the process dies before an
     * explicit save.
     */
    override fun addStateChange(stateChange: StateChange) {
        super.addStateChange(stateChange)
        save()
    }

    /**
     * The whole record is encoded and the file rewritten each time, so the write cost grows with
     * the number of events and state changes.
     */
    override fun save(): Record {
        val record = super.save()

        val json = Json.encodeToString(record)

        file.create()
        file.write(json)
        file.close()

        return record
    }
}
