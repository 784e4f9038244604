/*
 * Carries a redirect URL and an optional log message that can be written out as JSON.
 */
package net.belteria.ticketing.api

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.shop.LogMessage
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateGuestOrderResult (
    val redirectUrl: String,
    val logMessage: LogMessage?
) {
    /**
     * Encodes with the shared jsonTicketingParser, so that parser's settings shape the output.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
}
