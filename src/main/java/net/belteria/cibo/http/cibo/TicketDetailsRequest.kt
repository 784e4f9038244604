/*
 * Describes a POST call to the CiCo ticket-details endpoint. A ticket ID goes out under the
 * serialized key "ID", and the reply decodes into an optional ticket and an optional error.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.Ticket
import net.belteria.common.http.HTTPMethod

class TicketDetailsRequest(payload: Payload) : CiCoRequest<TicketDetailsRequest.Payload, TicketDetailsRequest.Response>(payload) {

    @Serializable
    data class Payload(
            @SerialName("ID") val ticketId: Long
    )

    /**
     * Both fields default to null, so a reply that carries only an error, or only a ticket, still
     * decodes.
     */
    @Serializable
    data class Response(
            @SerialName("Ticket") val ticket: Ticket? = null,
            @SerialName("Error") override val error: ResponseError? = null
    ) : CiCoRequest.Response

    override val logTag: String = "TicketDetailsRequest"
    override val endPoint: String = "/CiCo/TicketDetails"
    override val httpMethod: HTTPMethod = HTTPMethod.POST

    override val payloadSerializer: KSerializer<Payload> get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response> get() = Response.serializer()
}
