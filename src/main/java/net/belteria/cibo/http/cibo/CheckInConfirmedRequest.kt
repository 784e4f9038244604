/*
 * Describes a POST call to the CiCo check-in-confirmed endpoint that sends a trip id and receives
 * an optional error, with serializers for both bodies.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

class CheckInConfirmedRequest(payload: Payload) : CiCoRequest<CheckInConfirmedRequest.Payload, CheckInConfirmedRequest.Response>(payload) {
    override val endPoint: String = "/CiCo/CheckInConfirmed"
    override val logTag: String = "CheckInConfirmedRequest"
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val payloadSerializer: KSerializer<Payload> get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response> get() = Response.serializer()

    /**
     * The tripId property is serialized under the name TripId.
     */
    @Serializable
    data class Payload(@SerialName("TripId") val tripId: String)

    /**
     * Error defaults to null, so a response without an Error field still decodes.
     */
    @Serializable
    data class Response(@SerialName("Error") override val error: ResponseError? = null) : CiCoRequest.Response
}
