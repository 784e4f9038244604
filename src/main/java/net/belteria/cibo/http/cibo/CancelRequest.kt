/*
 * Describes a POST call to /CiCo/Cancel that sends a trip id and reads back an optional error,
 * filling in the endpoint, method, log tag and serializers that CiCoRequest declares.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import net.belteria.common.http.HTTPMethod

internal class CancelRequest(payload: Payload) :
    CiCoRequest<CancelRequest.Payload, CancelRequest.Response>(payload) {

    override val endPoint: String = "/CiCo/Cancel"
    override val httpMethod = HTTPMethod.POST
    override val logTag: String = "CancelRequest"
    /**
     * Custom getters fetch the generated serializer on each access instead of storing it in a
     * field.
     */
    override val payloadSerializer: KSerializer<Payload> get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response> get() = Response.serializer()

    @Serializable
    data class Payload(
        @SerialName("TripId") val tripId: String
    )

    @Serializable
    data class Response(
        @SerialName("Error") override val error: ResponseError? = null
    ) : CiCoRequest.Response
}
