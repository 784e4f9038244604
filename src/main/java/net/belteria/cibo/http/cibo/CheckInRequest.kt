/*
 * Describes a check-in call: a POST to /CiCo/CheckIn whose JSON body is Payload and whose reply is
 * read into Response. The class only fills in the members that the generic CiCoRequest base
 * declares. The payload goes to the base through its constructor, and the two serializer
 * properties hand over the kotlinx serializers for the body and reply types.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.cibo.http.models.CommonOption
import net.belteria.common.http.HTTPMethod
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

class CheckInRequest(payload: Payload) :
    CiCoRequest<CheckInRequest.Payload, CheckInRequest.Response>(payload) {

    override val endPoint: String = "/CiCo/CheckIn"

    override val httpMethod: HTTPMethod = HTTPMethod.POST

    override val logTag: String = "CheckInRequest"

    override val payloadSerializer: KSerializer<Payload>
        get() = Payload.serializer()

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    /**
     * Each SerialName fixes a JSON key, so Kotlin properties can be renamed freely, but changing
     * an annotation changes the wire format. Note that "coord" is lowercase, unlike every other
     * key. Each Coordinate in the list is encoded by CoordinateSerializer. ExistingTicket and
     * CommonOptions default to null, so callers may leave them out.
     */
    @Serializable
    data class Payload(
        @SerialName("NumAdults")
        val numAdults: Int,
        @SerialName("NumChildren")
        val numChildren: Int,
        @SerialName("NumBikes")
        val numBikes: Int,
        @SerialName("NumAnimals")
        val numAnimals: Int,
        @SerialName("Stop")
        val stop: String,
        @SerialName("StopId")
        val stopId: String,
        @SerialName("coord")
        val coord: List<@Serializable(with = CoordinateSerializer::class) Coordinate>,
        @SerialName("FirstClass")
        val firstClass: Boolean,
        @SerialName("ControlMediaId")
        val controlMediaId: String,
        @SerialName("ControlMedia")
        val controlMedia: String,
        @SerialName("ExistingTicket")
        val existingTicket: ExistingTicket? = null,
        @SerialName("CommonOptions")
        val commonOptions: List<CommonOption>? = null
    ) {

        // When present, this block is sent under "ExistingTicket", and all three of its strings
        // are required.
        @Serializable
        data class ExistingTicket(
            @SerialName("Ticket")
            val ticket: String,
            @SerialName("TicketID")
            val ticketID: String,
            @SerialName("AreaNumber")
            val areaNumber: String
        )
    }

    /**
     * Every field defaults to null, so decoding accepts a reply that omits any key, such as an
     * error reply carrying only "Error". ValidFrom and ValidTo are parsed by
     * ISO8601DateTimeSerializer, and error overrides the CiCoRequest.Response member.
     */
    @Serializable
    data class Response(
        @SerialName("QrCode")
        val qrCode: String? = null,
        @SerialName("TripId")
        val tripId: String? = null,
        @SerialName("ValidFrom")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validFrom: DateTime? = null,
        @SerialName("ValidTo")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validTo: DateTime? = null,
        @SerialName("Holder")
        val holder: String? = null,
        @SerialName("Dob")
        val dob: String? = null,
        @SerialName("Gender")
        val gender: String? = null,
        @SerialName("TariffScopeArea")
        val tariffScopeArea: String? = null,
        @SerialName("TariffScope")
        val tariffScope: List<String>? = null,
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response
}
