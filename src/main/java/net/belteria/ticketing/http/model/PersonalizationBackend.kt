/*
 * Describes a personalization backend by key and base url and round-trips it through the shared
 * JSON parser.
 */
package net.belteria.ticketing.http.model

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/** The personalization server (favourites, saved products, entitlements) a customer uses. */
@Serializable
data class PersonalizationBackend(
    val key: String,
    val baseUrl: String,
) {
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Any decoding error, such as malformed JSON or a missing field, returns null rather than
        // throwing.
        fun fromJson(str: String): PersonalizationBackend? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
