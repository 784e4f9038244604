// Stands in for the CiBo check-in/check-out backend (CiCo) on 127.0.0.1:18084: check-in, its
// confirmation, check-out, order windows, my tickets, ticket details, the attribute list and the
// tracking bundle upload. It prices a trip by the distance between the check-in and check-out stops,
// the passengers, bikes and class, up to the trip cap, with the tariff in stubs/data/cibo.json, and
// keeps the tickets it issued for the later calls, each bearer token's own. Every call needs one.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

class CiboStandIn(port: Int = 18084, dataFile: String = "stubs/data/cibo.json") : StandInServer(port) {
    private val data = Json.parseToJsonElement(File(dataFile).readText()).jsonObject
    private val tariff = data.getValue("tariff").jsonObject
    private fun tariff(key: String) = tariff.getValue(key).jsonPrimitive.double

    /** A check-in: its payload, when and to whom. */
    private class Trip(val id: String, val payload: JsonObject, val from: Instant, val token: String, var confirmed: Boolean = false)

    /** A ticket order made at check-out. */
    private class Order(
        val id: Long, val trip: Trip, val destination: String, val destinationId: String, val to: Instant,
        val km: Double, val price: Double, val priceCap: Double,
    )

    private val trips = mutableMapOf<String, Trip>()
    private val orders = mutableListOf<Order>()
    private val bundles = mutableMapOf<String, Int>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) return exchange.answer(401, error(401, "Not logged in"))
        val body = exchange.body().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
        val (status, answer) = when (exchange.requestURI.path) {
            "/CiCo/CheckIn" -> checkIn(body, token)
            "/CiCo/CheckInConfirmed" -> trips[body.string("TripId")]?.let { it.confirmed = true; 200 to "{}" } ?: unknownTrip()
            "/CiCo/CheckOut" -> checkOut(body)
            "/CiCo/OrderWindow" -> 200 to JsonObject(mapOf("OrderWindows" to JsonArray(windows().map(::windowJson)))).toString()
            "/CiCo/MyTickets" -> myTickets(body, token)
            "/CiCo/TicketDetails" -> order(body, token)?.let { 200 to JsonObject(mapOf("Ticket" to ticketJson(it))).toString() } ?: unknownOrder()
            "/CiCo/CiBoTicketDetails" -> order(body, token)?.let { 200 to JsonObject(mapOf("Ticket" to detailsJson(it))).toString() } ?: unknownOrder()
            "/CiCo/AttributeList" -> 200 to JsonObject(mapOf("Attributes" to JsonArray(
                data.getValue("attributes").jsonArray.filter { it.jsonObject.getValue("Usage").jsonPrimitive.int == body.getValue("Usage").jsonPrimitive.int }
            ))).toString()
            "/App/TrackingBundle" -> {
                val tripId = body.string("tripId")
                bundles[tripId] = (bundles[tripId] ?: 0) + body.getValue("events").jsonArray.size
                200 to """{"ReturnCode":0}"""
            }
            else -> 404 to error(404, "No such endpoint")
        }
        exchange.answer(status, answer)
    }

    private fun checkIn(body: JsonObject, token: String): Pair<Int, String> {
        if (trips.values.any { it.token == token && orders.none { o -> o.trip == it } })
            return 409 to error(409, "There is an active check-in")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val trip = Trip(UUID.randomUUID().toString(), body, now, token)
        trips[trip.id] = trip
        return 200 to JsonObject(mapOf(
            "QrCode" to JsonPrimitive("CIBO:${trip.id}:${body.string("StopId")}"),
            "TripId" to JsonPrimitive(trip.id),
            "ValidFrom" to JsonPrimitive(now.toString()),
            "ValidTo" to JsonPrimitive(now.plusSeconds(tariff("validityMinutes").toLong() * 60).toString()),
            "TariffScopeArea" to JsonPrimitive(tariff.getValue("name").jsonPrimitive.content),
            "TariffScope" to JsonArray(listOf(JsonPrimitive(tariff.getValue("name").jsonPrimitive.content))),
        )).toString()
    }

    private fun checkOut(body: JsonObject): Pair<Int, String> {
        val trip = trips[body.string("TripId")] ?: return unknownTrip()
        if (orders.any { it.trip == trip }) return 409 to error(409, "The trip is checked out already")
        val to = body["CheckOutDate"]?.takeIf { it != JsonNull }?.let { Instant.parse(it.jsonPrimitive.content) } ?: Instant.now()
        val km = distanceKm(trip.payload["Coord"]?.jsonArray?.firstOrNull(), body["coord"]?.jsonArray?.firstOrNull())
        val p = trip.payload
        val persons = p.int("NumAdults") + tariff("childFactor") * p.int("NumChildren")
        var price = (tariff("basePrice") + tariff("kmPrice") * km) * persons + tariff("bikePrice") * p.int("NumBikes")
        if (p["FirstClass"]?.jsonPrimitive?.booleanOrNull == true) price *= tariff("firstClassFactor")
        val priced = round2(minOf(price, tariff("tripCap")))
        val order = Order((orders.size + 1).toLong(), trip, body.string("Stop"), body.string("StopId"), to, km, priced, round2(maxOf(0.0, price - priced)))
        orders.add(order)
        return 200 to JsonObject(mapOf(
            "ID" to JsonPrimitive(order.id),
            "Trip" to JsonObject(mapOf(
                "Legs" to JsonArray(listOf(JsonObject(mapOf(
                    "Origin" to JsonPrimitive(p.string("Stop")), "OriginId" to JsonPrimitive(p.string("StopId")),
                    "Departure" to JsonPrimitive(trip.from.toString()),
                    "Destination" to JsonPrimitive(order.destination), "DestinationId" to JsonPrimitive(order.destinationId),
                    "Arrival" to JsonPrimitive(order.to.toString()),
                )))),
                "Price" to JsonPrimitive(order.price), "PriceCap" to JsonPrimitive(order.priceCap), "Refund" to JsonPrimitive(0.0),
            )),
        )).toString()
    }

    /** Order windows are weeks from Monday, numbered as they first come up: the current one, and each one with tickets. */
    private val windows = mutableListOf<LocalDate>()

    private fun windows(): List<LocalDate> {
        window(Instant.now())
        return windows.toList()
    }

    private fun window(instant: Instant): Long {
        val monday = monday(instant)
        if (monday !in windows) windows.add(monday)
        return windows.indexOf(monday) + 1L
    }

    private fun monday(instant: Instant) = instant.atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun windowJson(start: LocalDate) = JsonObject(mapOf(
        "ID" to JsonPrimitive(windows.indexOf(start) + 1L), "Start" to JsonPrimitive(start.toString()),
        "Days" to JsonPrimitive(7), "Active" to JsonPrimitive(start == monday(Instant.now())),
    ))

    private fun myTickets(body: JsonObject, token: String): Pair<Int, String> {
        val orders = orders.filter { it.trip.token == token }
        val windowId = body["ID"]?.jsonPrimitive?.longOrNull
        val selected = if (windowId != null) {
            orders.filter { window(it.trip.from) == windowId }
        } else {
            val from = Instant.parse(body.string("From"))
            val to = Instant.parse(body.string("To"))
            val inRange = orders.filter { it.trip.from >= from && it.trip.from <= to }
            val index = body["Index"]?.jsonPrimitive?.intOrNull ?: 0
            val max = body["MaxNumber"]?.jsonPrimitive?.intOrNull ?: 0
            inRange.drop(index).let { if (max > 0) it.take(max) else it }
        }
        return 200 to JsonObject(mapOf("MyTickets" to JsonArray(selected.map(::ticketJson)))).toString()
    }

    private fun order(body: JsonObject, token: String) = body["ID"]?.jsonPrimitive?.long?.let { id -> orders.firstOrNull { it.id == id && it.trip.token == token } }

    private fun ticketJson(o: Order) = JsonObject(mapOf(
        "ID" to JsonPrimitive(o.id), "Origin" to JsonPrimitive(o.trip.payload.string("Stop")),
        "Departure" to JsonPrimitive(o.trip.from.toString()), "Destination" to JsonPrimitive(o.destination),
        "Arrival" to JsonPrimitive(o.to.toString()), "Price" to JsonPrimitive(o.price), "Refund" to JsonPrimitive(0.0),
        "TripId" to JsonPrimitive(o.trip.id), "OrderStatus" to JsonPrimitive(1),
        "NumAdults" to JsonPrimitive(o.trip.payload.int("NumAdults")), "NumChildren" to JsonPrimitive(o.trip.payload.int("NumChildren")),
        "NumBikes" to JsonPrimitive(o.trip.payload.int("NumBikes")),
    ))

    private fun detailsJson(o: Order): JsonObject {
        val p = o.trip.payload
        fun passengers(number: Int, share: Double) = JsonArray(if (number == 0) emptyList() else listOf(JsonObject(mapOf(
            "Number" to JsonPrimitive(number), "CommunityCap" to JsonPrimitive(tariff("tripCap")), "CommunitySumBefore" to JsonPrimitive(0.0),
            "AuthorityCap" to JsonPrimitive(tariff("tripCap")), "AuthoritySumBefore" to JsonPrimitive(0.0),
            "CountryCap" to JsonPrimitive(tariff("tripCap")), "CountrySumBefore" to JsonPrimitive(0.0),
            "PartialTripPrice" to JsonPrimitive(round2(share)), "Percent" to JsonPrimitive(100.0), "PartialTripProductNumber" to JsonNull,
            "PartialTripNRWCapUsed" to JsonPrimitive(o.priceCap > 0), "CommunitySumBeforeFirstClass" to JsonPrimitive(0.0),
            "AuthoritySumBeforeFirstClass" to JsonPrimitive(0.0), "CountrySumBeforeFirstClass" to JsonPrimitive(0.0),
        ))))
        val adults = p.int("NumAdults")
        val children = p.int("NumChildren")
        val bikes = tariff("bikePrice") * p.int("NumBikes")
        val perPerson = (o.price - bikes) / maxOf(1.0, adults + tariff("childFactor") * children)
        val trip = JsonObject(mapOf(
            "TimeOrigin" to JsonPrimitive(o.trip.from.toString()), "StopOrigin" to JsonPrimitive(p.string("StopId")),
            "StopNameOrigin" to JsonPrimitive(p.string("Stop")), "TimeDestination" to JsonPrimitive(o.to.toString()),
            "StopDestination" to JsonPrimitive(o.destinationId), "StopNameDestination" to JsonPrimitive(o.destination),
            "JourneyTariff" to JsonPrimitive(tariff.getValue("name").jsonPrimitive.content),
            "JourneyTariffOrigin" to JsonPrimitive(tariff.getValue("name").jsonPrimitive.content),
            "ServiceClass" to JsonPrimitive(if (p["FirstClass"]?.jsonPrimitive?.boolean == true) 1 else 2),
            "BasePrice" to JsonPrimitive(tariff("basePrice")),
            "PeriodOfValidity" to JsonPrimitive(tariff("validityMinutes").toLong()),
            "LinearDistance" to JsonPrimitive(round2(o.km)),
            "DurationOfTrip" to JsonPrimitive(ChronoUnit.MINUTES.between(o.trip.from, o.to)),
            "TripPricePercentage" to JsonArray(listOf(JsonObject(mapOf(
                "Tariff" to JsonPrimitive(tariff.getValue("name").jsonPrimitive.content), "KmPrice" to JsonPrimitive(tariff("kmPrice")), "Percent" to JsonPrimitive(100.0),
            )))),
            "PriceWithoutTripCap" to JsonPrimitive(round2(o.price + o.priceCap)), "TripCapPrice" to JsonPrimitive(tariff("tripCap")),
            "PriceWithTripCap" to JsonPrimitive(o.price),
            "Adults" to passengers(adults, perPerson * adults), "Children" to passengers(children, perPerson * tariff("childFactor") * children),
            "Bikes" to passengers(p.int("NumBikes"), bikes),
            "PRReduction" to JsonPrimitive(false),
        ))
        return JsonObject(ticketJson(o) - listOf("TripId", "OrderStatus", "NumAdults", "NumChildren", "NumBikes") + ("Trips" to JsonArray(listOf(trip))))
    }

    private fun distanceKm(a: JsonElement?, b: JsonElement?): Double {
        if (a == null || b == null) return 0.0
        val (lat1, lon1) = a.jsonArray.map { Math.toRadians(it.jsonPrimitive.double) }
        val (lat2, lon2) = b.jsonArray.map { Math.toRadians(it.jsonPrimitive.double) }
        val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun round2(value: Double) = round(value * 100) / 100

    private fun unknownTrip() = 404 to error(404, "Unknown trip")
    private fun unknownOrder() = 404 to error(404, "Unknown ticket")

    private fun error(id: Int, message: String) =
        JsonObject(mapOf("Error" to JsonObject(mapOf("Subject" to JsonPrimitive("CiCo"), "Message" to JsonPrimitive(message), "MessageID" to JsonPrimitive(id))))).toString()

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull ?: 0
}
