/*
 * Holds the decoded answer of an entitlements request: the OData "value" array becomes the
 * entitlement list, and the "Error" object becomes the error.
 */
package net.belteria.ticketing.http.model.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.personalization.TicketEntitlement

/** The entitlements of the user, as an OData list. */
class GetTicketEntitlementsRequest {
    /**
     * Both fields have defaults, so an answer without "value" decodes to an empty list instead of
     * failing.
     */
    @Serializable
    data class Response(
        @SerialName("value") val entitlements: List<TicketEntitlement> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
