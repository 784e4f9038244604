/*
 * Holds a check-in request, made up of a stop, passenger counts, travel class, an optional
 * discount card, an existing ticket, per-passenger data and key/value options, and converts it in
 * both directions. toJson and fromJson store it as JSON through the shared json instance.
 * toCheckInPayload maps it onto the HTTP model CheckIn.Payload, parsing ticket validity strings
 * into date values, and fromCheckInPayload maps a payload back, formatting those values as strings
 * again. toStopInfo builds the tracking event's stop description from the stop and two named
 * common options.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Event

@Serializable
data class CheckInData(
    val stop: Stop,
    val numAdults: Int,
    val numChildren: Int,
    val numAnimals: Int,
    val numBikes: Int,
    val firstClass: Boolean,
    val discountCard: String? = null,
    val existingTicket: ExistingTicket? = null,
    val passengers: List<Passenger>? = null,
    val commonOptions: List<CommonOption>? = null,
) {
    /**
     * Builds an instance without discount card or passenger data, passing null for both to the
     * primary constructor.
     */
    constructor(
        stop: Stop,
        numAdults: Int,
        numChildren: Int,
        numAnimals: Int,
        numBikes: Int,
        firstClass: Boolean,
        existingTicket: ExistingTicket? = null,
        commonOptions: List<CommonOption>? = null,
    ) : this(stop, numAdults, numChildren, numAnimals, numBikes, firstClass, null, existingTicket, null, commonOptions)

    fun toJson(): String = json.encodeToString(this)

    /**
     * Fills id, name and coordinate straight from the stop, and reads omc and nets from the
     * "stop_omc" and "stop_nets" entries of commonOptions, using the first match when a key
     * repeats.
     */
    internal fun toStopInfo(): Event.StopInfo = Event.StopInfo(
        id = stop.globalId,
        name = stop.name,
        coordinate = stop.wgs84,
        omc = runCatching { commonOptions?.firstOrNull { it.key == "stop_omc" }?.value?.toInt() ?: 0 }
            .getOrDefault(0),
        nets = commonOptions?.firstOrNull { it.key == "stop_nets" }?.value?.let {
            // The option value is itself a JSON list decoded with jsonNonstrict, and when no
            // "stop_nets" option exists nets stays null.
            jsonNonstrict.decodeFromString<List<Event.StopInfo.Net>>(
                it
            )
        }
    )

    /**
     * Stop name and id are copied as is, and validity strings of existing tickets are parsed into
     * the payload's date type.
     */
    internal fun toCheckInPayload(baseCommonOptions: List<net.belteria.cibo.http.models.CommonOption>) = CheckIn.Payload(
        numAdults = numAdults,
        numChildren = numChildren,
        numBikes = numBikes,
        numAnimals = numAnimals,
        stop = stop.name,
        stopId = stop.globalId,
        coord = if (stop.lon != null && stop.lat != null) listOf(Coordinate(stop.lat!!, stop.lon!!)) else emptyList(),
        firstClass = firstClass,
        discountCard = discountCard,
        passengerData = passengers?.map {
            CheckIn.Payload.Passenger(
                attributeKey = it.attributeKey,
                num = it.num,
                usage = it.usage,
                existingTickets = it.existingTickets?.map {
                    CheckIn.Payload.ExistingTicket(
                        ticketName = it.ticketName,
                        ticketId = it.ticketId,
                        areaNumber = it.areaNumber,
                        validFrom = ISO8601Formatter.parse(it.validFrom ?: ""),
                        validTo = ISO8601Formatter.parse(it.validTo ?: ""),
                        commonOptions = it.commonOptions?.map {
                            net.belteria.cibo.http.models.CommonOption(
                                it.key,
                                it.value
                            )
                        }
                    )
                },
            )
        },
        commonOptions = baseCommonOptions + (commonOptions?.map {
            net.belteria.cibo.http.models.CommonOption(
                it.key,
                it.value
            )
        } ?: emptyList())
    )

    @Serializable
    data class ExistingTicket(
        val ticketName: String?,
        val ticketId:   String?,
        val areaNumber: String?,
        val validFrom:  String?,
        val validTo:    String?,
        val commonOptions: List<CommonOption>?,
    ) {
        // Encodes only the ticket, with the same json instance as the outer class.
        fun toJson(): String = json.encodeToString(this)

        companion object {
            // Any decoding failure is swallowed and reported as null rather than thrown.
            fun fromJson(str: String): ExistingTicket? =
                runCatching {json.decodeFromString<ExistingTicket>(str) }
                    .getOrNull()
        }
    }

    @Serializable
    data class Passenger(
        val attributeKey: String,
        val num:          Int,
        val usage:        Int,
        val existingTickets: List<ExistingTicket>?,
    )

    companion object {
        /**
         * Returns null instead of throwing when the string is not a valid CheckInData.
         */
        fun fromJson(str: String): CheckInData? = runCatching {
            json.decodeFromString<CheckInData>(str) }.getOrNull()

        /**
         * Takes lat and lon from the first coordinate only, so an empty coord list leaves both
         * null.
         */
        internal fun fromCheckInPayload(payload: CheckIn.Payload) = CheckInData(
            stop = payload.coord.firstOrNull().let { coordinate ->
                Stop(
                    name = payload.stop,
                    globalId = payload.stopId,
                    lat = coordinate?.lat,
                    lon = coordinate?.lon
                )
            },
            numAdults = payload.numAdults,
            numChildren = payload.numChildren,
            numAnimals = payload.numAnimals,
            numBikes = payload.numBikes,
            firstClass = payload.firstClass,
            discountCard = payload.discountCard,
            passengers = payload.passengerData?.map {
                Passenger(
                    attributeKey = it.attributeKey,
                    num = it.num,
                    usage = it.usage,
                    existingTickets = it.existingTickets?.map {
                        ExistingTicket(
                            ticketName = it.ticketName,
                            ticketId = it.ticketId,
                            areaNumber = it.areaNumber,
                            validFrom = it.validFrom?.let(ISO8601Formatter::format),
                            validTo = it.validTo?.let(ISO8601Formatter::format),
                            commonOptions = it.commonOptions?.map {
                                CommonOption(
                                    key = it.key,
                                    value = it.value
                                )
                            }
                        )
                    },
                )
            },
            commonOptions = payload.commonOptions?.map {
                CommonOption(
                    key = it.key,
                    value = it.value
                )
            }
        )
    }
}
