/*
 * Describes one EFA backend by key, url and optional GIS url, and converts it to an EFA object or
 * to JSON. The time zone is set separately, after construction.
 */
package net.belteria.ticketing.http.model

import kotlinx.serialization.Serializable
import net.belteria.efa.model.EFA
import net.belteria.ticketing.jsonTicketingParser

/** The EFA (journey planner with ticketing macros) a customer uses, and its GIS server. */
@Serializable
data class EfaBackend(
    val key: String,
    val url: String,
    val tariffRegionGISUrl: String? = null,
) {
    private var timeZone: String = ""

    fun setTimeZone(timeZone: String) {
        this.timeZone = timeZone
    }

    /**
     * Throws if EFA.fromUrl gives null for the url. Call setTimeZone first, because only the zone
     * held at call time is copied onto the EFA.
     */
    fun toEFA(): EFA = EFA.fromUrl(url, key)!!.also { it.timeZone = timeZone }

    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Any decoding error, such as malformed JSON or a missing key or url, yields null instead
        // of throwing.
        fun fromJson(str: String): EfaBackend? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
