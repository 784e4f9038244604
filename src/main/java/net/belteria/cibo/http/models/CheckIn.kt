/*
 * Declares the JSON body sent for a check-in and the JSON body returned for it, as
 * kotlinx.serialization data classes. Payload nests Passenger, and Passenger nests ExistingTicket.
 * Every property is bound by SerialName to a capitalised JSON key. Coordinates and timestamps are
 * converted by CoordinateSerializer and ISO8601DateTimeSerializer rather than by the default
 * encoders.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only groups the request and response types under one name and holds no state.
 */
object CheckIn {

    /**
     * Properties without a default, including coord, must be present in the JSON or decoding
     * fails, while the last three nullable lists default to null and may be left out. Each coord
     * element is encoded separately through CoordinateSerializer.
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
        @SerialName("Coord")
        val coord: List<@Serializable(with = CoordinateSerializer::class) Coordinate>,
        @SerialName("FirstClass")
        val firstClass: Boolean,
        @SerialName("DiscountCard")
        val discountCard: String? = null,
        @SerialName("PassengerData")
        val passengerData: List<Passenger>? = null,
        @SerialName("CommonOptions")
        val commonOptions: List<CommonOption>? = null
    ) {
        /**
         * existingTickets is nullable but has no default, so under the default Json configuration
         * its key must still be present when decoding, even if its value is null.
         */
        @Serializable
        data class Passenger(
            @SerialName("AttributeKey")
            val attributeKey: String,
            @SerialName("Num")
            val num: Int,
            @SerialName("Usage")
            val usage: Int,
            @SerialName("ExistingTickets")
            val existingTickets: List<ExistingTicket>?
        )

        @Serializable
        data class ExistingTicket(
            @SerialName("TicketName")
            val ticketName: String?,
            @SerialName("TicketId")
            val ticketId: String?,
            @SerialName("AreaNumber")
            val areaNumber: String?,
            @SerialName("ValidFrom")
            @Serializable(with = ISO8601DateTimeSerializer::class)
            val validFrom: DateTime?,
            @SerialName("ValidTo")
            @Serializable(with = ISO8601DateTimeSerializer::class)
            val validTo: DateTime?,
            @SerialName("CommonOptions")
            val commonOptions: List<CommonOption>?
        )
    }

    /**
     * validFrom and validTo are required and non-null here, unlike in ExistingTicket; only holder,
     * dob and gender may be missing from the JSON.
     */
    @Serializable
    data class Response(
        @SerialName("QrCode")
        val qrCode: String,
        @SerialName("TripId")
        val tripId: String,
        @SerialName("ValidFrom")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validFrom: DateTime,
        @SerialName("ValidTo")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validTo: DateTime,
        @SerialName("Holder")
        val holder: String? = null,
        @SerialName("Dob")
        val dob: String? = null,
        @SerialName("Gender")
        val gender: String? = null,
        @SerialName("TariffScopeArea")
        val tariffScopeArea: String,
        @SerialName("TariffScope")
        val tariffScope: List<String>
    )
}
