/*
 * Describes a check-out call as a POST to /CiCo/CheckOut and supplies its base class with a log
 * tag, endpoint, HTTP method and the two serializers. The Payload is encoded with
 * Payload.serializer() and the reply is decoded into Response. Both enums in Payload bring their
 * own integer serializers. Because of this, the wire carries numbers rather than enum names.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.cibo.http.models.CommonOption
import net.belteria.common.http.HTTPMethod
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The given payload is passed straight to CiCoRequest. This class adds only fixed per-request
 * settings through property getters.
 */
class CheckOutRequest(payload: Payload) :
    CiCoRequest<CheckOutRequest.Payload, CheckOutRequest.Response>(payload) {

    override val logTag: String
        get() = "CheckOutRequest"
    override val endPoint: String
        get() = "/CiCo/CheckOut"
    override val httpMethod: HTTPMethod
        get() = HTTPMethod.POST
    override val payloadSerializer: KSerializer<Payload>
        get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response>
        get() = CheckOutRequest.Response.serializer()


    /**
     * Most keys come from the SerialName annotations. The coord field has none, so it is written
     * under its property name "coord". The checkOutDate and commonOptions fields default to null
     * when not given.
     */
    @Serializable
    data class Payload(
        @SerialName("Stop") val stop: String,
        @SerialName("StopId") val stopId: String,
        val coord: List<@Serializable(with = CoordinateSerializer::class) Coordinate>,
        @SerialName("TripId") val tripId: String,
        @SerialName("CheckOutDate") @Serializable(with = ISO8601DateTimeSerializer::class) val checkOutDate: DateTime? = null,
        @SerialName("CheckOutType") val checkOutType: CheckOutType,
        @SerialName("JourneyPlanner") val journeyPlanner: JourneyPlanner,
        @SerialName("CommonOptions") val commonOptions: List<CommonOption>? = null
    ) {

        // Encoded as its ordinal.
        @Serializable(with = JourneyPlanner.Companion::class)
        enum class JourneyPlanner {
            JourneyPlannerResult,
            Implausible,
            NoJourneyCalculation;

            /**
             * The companion object is the enum's serializer, which is why the Serializable
             * annotation on the enum points at JourneyPlanner.Companion.
             */
            companion object : KSerializer<JourneyPlanner> {

                override val descriptor: SerialDescriptor =
                    PrimitiveSerialDescriptor("JourneyPlanner", PrimitiveKind.INT)

                /**
                 * The decoded integer is used directly as an index into values(). For example, 1
                 * yields Implausible, and any number outside 0 to 2 throws an index exception.
                 */
                override fun deserialize(decoder: Decoder) =
                    decoder.decodeInt().let { value ->
                        values()[value]
                    }

                /**
                 * The ordinal ties the wire value to declaration order, so reordering or inserting
                 * entries changes what is sent.
                 */
                override fun serialize(encoder: Encoder, value: JourneyPlanner) {
                    encoder.encodeInt(value.ordinal)
                }
            }
        }

        // Encoded as its numeric value.
        @Serializable(with = CheckOutType.Companion::class)
        enum class CheckOutType(val value: Int) {
            DistinctPosition(0),
            SelectedStopList(1),
            /**
             * The codes are explicit and not consecutive. NameInput is sent as 10, although its
             * ordinal is 2.
             */
            NameInput(10),
            BeOutFavourite(21),
            BeOutBeacon(22),
            BeOutLearnedStop(23),
            BeOutMaxStopStayPeriod(31),
            BeOutMaxTravelTime(32),
            BeOutLeftValidTrafficNetwork(33),
            BeOutMissingLocationPermission(34),
            BeOutExitVehicleNoTransitStation(35),
            BeOutStoppedUsingPublicTransport(36);

            companion object : KSerializer<CheckOutType> {
                override val descriptor: SerialDescriptor =
                    PrimitiveSerialDescriptor("CheckOutType", PrimitiveKind.INT)

                /**
                 * This looks up the entry whose value equals the decoded integer. For example, 22
                 * yields BeOutBeacon, and a code with no matching entry ends in a
                 * NullPointerException from the !! operator.
                 */
                override fun deserialize(decoder: Decoder) =
                    decoder.decodeInt()
                        .let { value -> values().find { it.value == value } }!!

                /**
                 * This writes the explicit code rather than the ordinal, so entries can be
                 * reordered without changing the wire format.
                 */
                override fun serialize(encoder: Encoder, value: CheckOutType) {
                    encoder.encodeInt(value.value)
                }
            }
        }
    }


    /**
     * Every field has a default, so a reply without ID decodes with ticketOrderId 0, and one
     * without Trip or Error decodes with those fields set to null.
     */
    @Serializable
    data class Response(
        @SerialName("ID") val ticketOrderId: Long = 0L,
        @SerialName("Trip") val trip: Trip? = null,
        @SerialName("Error") override val error: ResponseError? = null
    ) : CiCoRequest.Response {

        /**
         * The legs, price, priceCap and refund fields have no defaults, so a Trip object missing
         * any of them fails to decode.
         */
        @Serializable
        data class Trip(
            @SerialName("Legs") val legs: List<Leg>,
            @SerialName("Price") val price: Double,
            @SerialName("PriceCap") val priceCap: Double,
            @SerialName("Refund") val refund: Double
        ) {
            /**
             * Only origin, originId and departure are required. The destination fields and arrival
             * may be null.
             */
            @Serializable
            data class Leg(
                @SerialName("Origin") val origin: String,
                @SerialName("OriginId") val originId: String,
                @SerialName("Departure") val departure: String,
                @SerialName("Destination") val destination: String?,
                @SerialName("DestinationId") val destinationId: String?,
                @SerialName("Arrival") val arrival: String?
            )
        }
    }
}
