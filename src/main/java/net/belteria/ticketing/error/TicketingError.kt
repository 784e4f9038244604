/*
 * Serializable error with code, message, tag and an optional nested cause; the companion factories
 * choose between the default tag and the common one.
 */
package net.belteria.ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class TicketingError(
    val code: Int,
    val message: String,
    @Required val tag: String = Companion.tag,
    val inner: TicketingError? = null,
) {
    /**
     * Uses the default Json settings, so inner is left out while null, but tag, being Required, is
     * always written.
     */
    fun toJson(): String = Json.encodeToString(this)

    internal fun <T> toPair() = null as T to this

    companion object {
        const val tag = "net.belteria.ticketing"
        fun fromErrorCode(error: TicketingErrorCodes): TicketingError {
            return TicketingError(error.code, error.msg)
        }

        fun common(code: Int, message: String) = TicketingError(code, message, "net.belteria.common")
    }
}
