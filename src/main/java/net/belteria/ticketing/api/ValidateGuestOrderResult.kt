package net.belteria.ticketing.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.ticketing.jsonTicketingParser

/**
 * An answer to [validateGuestOrder].
 */
@Serializable
data class ValidateGuestOrderResult(
    /**
     * The ID of the order.
     */
    val orderId: String,

    /**
     * The owner of the tickets.
     */
    val owner: Payer,

    /**
     * The payer of the tickets.
     */
    val payer: Payer
) {
    /**
     * Converts [ValidateGuestOrderResult] to Json
     */
    fun toJson() = jsonTicketingParser.encodeToString(this)

    /**
     * A companion object to parse a [ValidateGuestOrderResult].
     */
    companion object {
        /**
         * A proper method to create a [ValidateGuestOrderResult] from a Json-String.
         *
         * @param str String to parse
         * @return [ValidateGuestOrderResult] if success, null otherwise
         */
        fun fromJson(str: String): ValidateGuestOrderResult? {
            // Any Throwable thrown while decoding, including malformed JSON, missing fields or
            // wrong types, is turned into null, so callers cannot tell why parsing failed.
            return try {
                // Decoding uses the shared jsonTicketingParser, so its settings decide what input
                // is accepted here, the same as for toJson.
                jsonTicketingParser.decodeFromString<ValidateGuestOrderResult>(str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
