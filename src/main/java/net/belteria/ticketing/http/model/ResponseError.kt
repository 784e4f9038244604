/*
 * Holds an error payload with capitalised JSON keys and converts it into a RequestError or a
 * TicketingError.
 */
package net.belteria.ticketing.http.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.ErrorCodes
import net.belteria.common.http.base.RequestError
import net.belteria.ticketing.error.TicketingError

@Serializable
data class ResponseError(
    @SerialName("Subject") val subject: String,
    @SerialName("Message") val message: String,
    @SerialName("MessageId") val messageID: Int,
) {
    fun toRequestError(): RequestError {
        // Both conversions map messageID through ErrorCodes.fromInt and join the text as "subject:
        // message", e.g. "Login" and "Denied" give "Login: Denied".
        return RequestError(ErrorCodes.fromInt(messageID), "$subject: $message")
    }

    fun toCommonError(): TicketingError {
        return TicketingError.common(ErrorCodes.fromInt(messageID).code, "$subject: $message")
    }
}
