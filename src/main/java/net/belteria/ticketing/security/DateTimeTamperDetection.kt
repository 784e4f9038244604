/*
 * Locks the app when the device clock seems to have been moved backwards. The last seen time and a
 * tamper flag that stays set are kept as one JSON entry in a file under the documents folder. The
 * entry is cached in memory after the first read. Each getStatus call compares the current time
 * with that entry and writes a new entry, so the stored timestamp follows the latest check.
 */
package net.belteria.ticketing.security

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

class DateTimeTamperDetection(context: Context) : SecurityMechanism {

    @Serializable
    data class Entry(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val timestamp: DateTime,
        val tamperDetected: Boolean
    )

    private val logger = Logging.logger("DateTimeTamper")
    private val file = context.resourcesManager.createFileInDocumentsFolder("shop/storage/dateTimeTemper.json")
    private var _lastEntry : Entry? = null
    private var lastEntry : Entry
        get() {
            _lastEntry?.let { return it }
            // If the file is missing or cannot be read or parsed, a new entry with the current
            // time and no tamper flag is written through the setter.
            return try {
                val raw = file.readText()!!
                Json.decodeFromString<Entry>(raw)
                    .also { _lastEntry = it }
            } catch (e: Throwable) {
                Entry(DateTime(), false).also { lastEntry = it }
            }
        }
        private set(value) {
            logger.debug { "Writing $value" }
            _lastEntry = value
            file.create()
            file.write(Json.encodeToString(value))
            file.close()
        }

    /**
     * Makes the folder that holds the file, so later writes have a place to go.
     */
    init {
        FileManager.mkdirs(file.path().substringBeforeLast('/'))
    }

    override fun getStatus(): SecurityStatus {
        with(lastEntry) {
            // Nothing in this class clears the flag once it is stored, so every later call stays
            // locked.
            if(tamperDetected) {
                return SecurityStatus(isLocked = true, SecurityStatus.Reason.DateTimeTamper)
            }

            // a clock earlier than the last stored timestamp means it was set back
            val now = DateTime()
            // For example, if the last check stored 10:00 and the clock now reads 09:55, the app
            // is locked and the flag is saved.
            if(now < timestamp) {
                logger.error { "DateTimeTamper detected! Last timestamp was $timestamp, now: $now" }
                lastEntry = Entry(now, tamperDetected = true)
                return SecurityStatus(isLocked = true, SecurityStatus.Reason.DateTimeTamper)
            }

            lastEntry = Entry(now, tamperDetected = false)

            return SecurityStatus(isLocked = false, null)
        }
    }
}
