/*
 * Models the body and the answer of the call that adds a homezone; addHomezone uses only the
 * error.
 */
package net.belteria.ticketing.http.model.shop.homezones

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** Adds a homezone to the customer's own. */
class AddHomezone {
    /**
     * The zone is named by its Identifier, the same field as in Homezone.
     */
    @Serializable
    data class Payload(
        @SerialName("Identifier") val identifier: String,
    )

    /**
     * The answer carries no data, only an optional error.
     */
    @Serializable
    data class Response(
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
