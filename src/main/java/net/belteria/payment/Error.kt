/*
 * A serializable payment error made of a code, a message and a tag. The companion holds fixed
 * errors with codes 1 to 4 and builds others from an HTTP status.
 */
package net.belteria.payment

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Error (
    val code: Long,
    val message: String,
    @Required
    val tag: String = "net.belteria.payment"
) {

    /**
     * A null message keeps this same error unchanged.
     */
    internal fun withMessage(message: String?) = message?.let { copy(message = it) } ?: this

    companion object {
        val internal = Error(1, "Internal error")
        val serialization = Error(2, "Serialization error")
        val io = Error(3, "No internet")
        val timeout = Error(4, "Request timed out")

        fun http(statusCode: HttpStatusCode) = Error(statusCode.value.toLong(), statusCode.description)
    }

}
