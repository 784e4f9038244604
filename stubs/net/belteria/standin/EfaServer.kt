// Stands in for the journey planner (EFA) that the navigation asks for trips when it recalculates:
// GET <path>/XML_TRIP_REQUEST2 answers rapidJSON journeys from the request's origin (a stop, a stop's
// area, or a coordinate, which walks to the nearest stop) to its destination, built from the lines and
// their timetables in stubs/data/efa-lines.json. For ticketing it answers the tariff requests
// (ticketLib macros) the validators send: XML_TICKETDETAIL_REQUEST (a ticket's price at a price level,
// given or from origin and target zone, its validity from the requested time, relations and units),
// XML_STOPZONE_REQUEST and XML_STOPTARIFF_REQUEST (a stop's fare zones and the price levels from it)
// XML_PRODUCTINSTANCE_REQUEST (a product's areas at a price level) and XML_TARIFFSCOPE_REQUEST (the
// zones of a relation, the tariff regions whose shapes the map server has), from the zones and tickets in
// stubs/data/ticketing.json, in the tariff's zone Europe/Berlin.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class EfaServer(
    port: Int = 18083,
    dataFile: File = File("stubs/data/efa-lines.json"),
    tariffFile: File = File("stubs/data/ticketing.json"),
) : StandInServer(port) {
    private class Stop(val id: String, val name: String, val lat: Double, val lon: Double, val minutes: Int)
    private class Line(val id: String, val name: String, val number: String, val cls: Int, val headway: Int, val first: Int, val stops: List<Stop>)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    // The request carries local date and time; client and stand-in share the zone.
    private val zone = ZoneId.systemDefault()
    private val lines = data["lines"]!!.jsonArray.map { it.jsonObject }.map { line ->
        Line(
            line["id"]!!.jsonPrimitive.content, line["name"]!!.jsonPrimitive.content, line["number"]!!.jsonPrimitive.content,
            line["class"]!!.jsonPrimitive.int, line["headwayMinutes"]!!.jsonPrimitive.int, line["firstDepartureMinute"]!!.jsonPrimitive.int,
            line["stops"]!!.jsonArray.map { it.jsonObject }.map { stop ->
                val coord = stop["coord"]!!.jsonArray
                Stop(stop["id"]!!.jsonPrimitive.content, stop["name"]!!.jsonPrimitive.content,
                    coord[0].jsonPrimitive.double, coord[1].jsonPrimitive.double, stop["minutes"]!!.jsonPrimitive.int)
            },
        )
    }
    private val stops = lines.flatMap { it.stops }.distinctBy { it.id }

    private val tariffData = Json.parseToJsonElement(tariffFile.readText()).jsonObject
    private val tariff = tariffData.getValue("tariff").jsonPrimitive.content
    private val zones = tariffData.getValue("zones").jsonArray.map { it.jsonObject }
    private val tariffZone = ZoneId.of("Europe/Berlin")

    /**
     * Every answer here is JSON, and outputFormat is never read; EFA itself answers XML unless the
     * query asks for JSON output such as rapidJSON.
     */
    override fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val tariffAnswer = if (exchange.requestMethod != "GET") null else when (exchange.requestURI.path.substringAfterLast('/')) {
            "XML_TICKETDETAIL_REQUEST" -> buildJsonObject { put("ticketDetail", ticketDetail(query) ?: JsonNull) }
            "XML_STOPZONE_REQUEST" -> buildJsonObject {
                put("instances", JsonArray(listOf(buildJsonObject { put("zoneInfos", JsonArray(stopZones(query["name_szi"]).map(::zoneInfo))) })))
            }
            "XML_STOPTARIFF_REQUEST" -> buildJsonObject { put("stopTariffs", JsonArray(stopTariffs(query))) }
            "XML_PRODUCTINSTANCE_REQUEST" -> buildJsonObject { put("instances", JsonArray(productInstances(query))) }
            "XML_TARIFFSCOPE_REQUEST" -> buildJsonObject { put("tariffRegions", JsonArray(tariffRegions(query))) }
            else -> null
        }
        if (tariffAnswer != null) return exchange.answer(200, tariffAnswer.toString())
        if (exchange.requestMethod != "GET" || !exchange.requestURI.path.endsWith("/XML_TRIP_REQUEST2")) {
            return exchange.answer(404, """{"error":{"message":"unknown request"}}""")
        }
        val origin = query["name_origin"]?.let(::place)
        val destination = query["name_destination"]?.let(::place)
        if (origin == null || destination == null) {
            return exchange.answer(200, """{"journeys":[],"systemMessages":[{"type":"error","module":"BROKER","code":-8011,"text":"no place"}]}""")
        }
        val time = query["itdDate"]?.let { date ->
            ZonedDateTime.of(LocalDate.parse(date, java.time.format.DateTimeFormatter.BASIC_ISO_DATE),
                LocalTime.parse(query["itdTime"] ?: "0000", java.time.format.DateTimeFormatter.ofPattern("HHmm")), zone)
        } ?: ZonedDateTime.now(zone)
        val trips = (query["calcNumberOfTrips"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val journeys = journeys(origin, destination.first, time, trips)
        exchange.answer(200, buildJsonObject {
            put("version", "10.6.21.17")
            put("journeys", JsonArray(journeys))
        }.toString())
    }

    /** The stop a request names: a stop id, an area id (stop id plus one part), or the nearest stop to `coord:<lon>:<lat>:WGS84...`. */
    private fun place(id: String): Pair<Stop, Pair<Double, Double>?>? {
        if (id.startsWith("coord:")) {
            val (lon, lat) = id.split(':').let { it[1].toDouble() to it[2].toDouble() }
            return stops.minByOrNull { metres(lat, lon, it.lat, it.lon) }?.let { it to (lat to lon) }
        }
        return stops.firstOrNull { it.id == id || id.startsWith(it.id + ":") }?.let { it to null }
    }

    /** The next departures of the lines that run from the origin's stop to [to], earliest first; a coordinate origin walks to its stop first. */
    private fun journeys(origin: Pair<Stop, Pair<Double, Double>?>, to: Stop, time: ZonedDateTime, trips: Int): List<JsonObject> {
        val (from, start) = origin
        val walkSeconds = start?.let { (metres(it.first, it.second, from.lat, from.lon) / 1.2).roundToLong() } ?: 0
        val earliest = time.plusSeconds(walkSeconds)
        return lines.flatMap { line ->
            val i = line.stops.indexOfFirst { it.id == from.id }
            val j = line.stops.indexOfFirst { it.id == to.id }
            if (i < 0 || j <= i) return@flatMap emptyList()
            val day = earliest.toLocalDate().atStartOfDay(zone)
            val minute = (earliest.toEpochSecond() - day.toEpochSecond() + 59) / 60 - line.stops[i].minutes
            val k = Math.floorDiv(minute - line.first + line.headway - 1, line.headway.toLong())
            (0 until trips).map { n ->
                val departure = day.plusMinutes(line.first + (k + n) * line.headway)
                val legs = mutableListOf<JsonObject>()
                if (start != null) legs += walkLeg(start, from, departure.plusMinutes(line.stops[i].minutes.toLong()).minusSeconds(walkSeconds))
                legs += ptLeg(line, line.stops.subList(i, j + 1), departure, (departure.toEpochSecond() / 60 % 10000).toInt())
                departure to buildJsonObject { put("legs", JsonArray(legs)) }
            }
        }.sortedBy { it.first }.take(trips).map { it.second }
    }

    private fun ptLeg(line: Line, sequence: List<Stop>, departure: ZonedDateTime, tripCode: Int) = buildJsonObject {
        val located = sequence.mapIndexed { index, stop ->
            location(stop, departure.plusMinutes(stop.minutes.toLong()), arrival = index > 0, departs = index < sequence.size - 1)
        }
        put("origin", located.first())
        put("destination", located.last())
        put("transportation", buildJsonObject {
            put("id", line.id)
            put("name", line.name)
            put("number", line.number)
            put("product", buildJsonObject { put("class", line.cls); put("iconId", line.cls) })
            put("properties", buildJsonObject { put("tripCode", tripCode) })
        })
        put("stopSequence", JsonArray(located))
        put("coords", buildJsonArray { sequence.forEach { add(coord(it.lat, it.lon)) } })
    }

    private fun walkLeg(start: Pair<Double, Double>, stop: Stop, departure: ZonedDateTime) = buildJsonObject {
        val arrival = departure.plusSeconds((metres(start.first, start.second, stop.lat, stop.lon) / 1.2).roundToLong())
        put("origin", buildJsonObject {
            put("id", "coord:${start.second}:${start.first}:WGS84[dd.ddddd]")
            put("type", "coord")
            put("name", "Position")
            put("coord", coord(start.first, start.second))
            put("departureTimePlanned", departure.toInstant().toString())
        })
        put("destination", location(stop, arrival, arrival = true, departs = false))
        put("coords", buildJsonArray { add(coord(start.first, start.second)); add(coord(stop.lat, stop.lon)) })
    }

    private fun location(stop: Stop, time: ZonedDateTime, arrival: Boolean, departs: Boolean) = buildJsonObject {
        put("id", stop.id)
        put("type", "stop")
        put("name", stop.name)
        put("coord", coord(stop.lat, stop.lon))
        put("properties", buildJsonObject { put("areaGid", stop.id + ":1") })
        if (arrival) put("arrivalTimePlanned", time.toInstant().toString())
        if (departs) put("departureTimePlanned", time.toInstant().toString())
    }

    private fun ticket(efaId: String?) =
        tariffData.getValue("tickets").jsonArray.map { it.jsonObject }.firstOrNull { it["efaId"]?.jsonPrimitive?.content == efaId }

    private fun price(ticket: JsonObject, level: String) = ticket.getValue("prices").jsonObject[level]?.jsonPrimitive?.double

    private fun isTariff(name: String?) = name.isNullOrEmpty() || name.equals(tariff, ignoreCase = true)

    /** The zones a stop (its id, or the id of one of its areas) lies in. */
    private fun stopZones(stopId: String?) = zones.filter { zone ->
        stopId != null && zone.getValue("stops").jsonArray.any { stopId == it.jsonPrimitive.content || stopId.startsWith(it.jsonPrimitive.content + ":") }
    }

    private fun zoneIndex(id: String?) = zones.indexOfFirst { it.getValue("id").jsonPrimitive.content == id }.takeIf { it >= 0 }

    private fun zoneInfo(zone: JsonObject) = buildJsonObject {
        put("id", zone.getValue("id"))
        put("name", zone.getValue("name"))
        put("tariffAuthority", tariff)
        put("zones", JsonArray(listOf(zone.getValue("id"))))
    }

    /** From a stop's zone, each zone with the price level of a ride to it (one level per zone crossed). */
    private fun stopTariffs(query: Map<String, String>): List<JsonObject> {
        if (!isTariff(query["tariff"])) return emptyList()
        val from = stopZones(query["name_tfs"]).mapNotNull { zoneIndex(it.getValue("id").jsonPrimitive.content) }.minOrNull() ?: return emptyList()
        return zones.mapIndexed { i, zone ->
            buildJsonObject {
                put("tariff", tariff)
                put("zoneId", zone.getValue("id"))
                put("priceLevelPublished", (kotlin.math.abs(i - from) + 1).toString())
            }
        }
    }

    /** The zones (tariff regions) of relation `relationID` (zone ids joined by "-"), or all, in the tariff's net `net`. */
    private fun tariffRegions(query: Map<String, String>): List<JsonObject> {
        if (!query["net"].equals(tariff, ignoreCase = true)) return emptyList()
        val ids = query["relationID"]?.split('-')?.toSet()
        return zones.filter { ids == null || it.getValue("id").jsonPrimitive.content in ids }
            .map { zone -> buildJsonObject { put("id", zone.getValue("id")); put("name", zone.getValue("name")) } }
    }

    /** The areas (zones) a product is sold for, at the requested price level. */
    private fun productInstances(query: Map<String, String>): List<JsonObject> {
        if (!isTariff(query["tariffAuthority"])) return emptyList()
        val ticket = ticket(query["productId"]) ?: return emptyList()
        val level = query["priceLevel"]?.takeIf { it.isNotEmpty() } ?: "1"
        val price = price(ticket, level) ?: return emptyList()
        return zones.map { zone ->
            buildJsonObject {
                put("priceLevel", level)
                put("areaNumber", zone.getValue("id"))
                put("shortName", zone.getValue("id"))
                put("name", zone.getValue("name"))
                put("price", price)
            }
        }
    }

    /**
     * The ticket `ticketID` of the tariff at the requested `date`/`time`: priced at `pricelevel`, or
     * by the zones from `originZone` to `targetZone`, else at level 1; null for an unknown ticket,
     * tariff or level.
     */
    private fun ticketDetail(query: Map<String, String>): JsonObject? {
        if (!isTariff(query["tariff"])) return null
        val ticket = ticket(query["ticketID"]?.takeIf { it.isNotEmpty() } ?: query["productID"]) ?: return null
        val origin = zoneIndex(query["originZone"])
        val target = zoneIndex(query["targetZone"]) ?: origin
        val span = if (origin != null && target != null) zones.subList(minOf(origin, target), maxOf(origin, target) + 1) else null
        val level = query["pricelevel"]?.takeIf { it.isNotEmpty() } ?: span?.size?.toString() ?: "1"
        val gross = price(ticket, level) ?: return null
        val vat = tariffData.getValue("vatRate").jsonPrimitive.double
        val from = query["date"]?.let { date ->
            ZonedDateTime.of(LocalDate.parse(date, java.time.format.DateTimeFormatter.BASIC_ISO_DATE),
                LocalTime.parse(query["time"] ?: "0000", java.time.format.DateTimeFormatter.ofPattern("HHmm")), tariffZone)
        } ?: ZonedDateTime.now(tariffZone)
        val to = from.plusMinutes(ticket.getValue("minutes").jsonPrimitive.int.toLong())
        val units = ticket["units"]?.jsonPrimitive?.int
        val iso = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
        return buildJsonObject {
            put("id", ticket.getValue("efaId"))
            put("name", ticket.getValue("name"))
            put("priceBrutto", gross)
            put("priceNetto", Math.round(gross / (1 + vat / 100) * 100) / 100.0)
            put("taxPercent", vat)
            put("currency", tariffData.getValue("currency"))
            put("priceLevel", level)
            put("validFrom", from.format(iso))
            put("validTo", to.format(iso))
            if (units != null) put("timeValidity", "MULTIUNITS")
            val areas = JsonArray((span ?: emptyList()).map { zone -> buildJsonObject { put("id", zone.getValue("id")); put("name", zone.getValue("name")) } })
            val relationId = query["relationId"]
            if (relationId != null || span != null) put("relationKeys", JsonArray(listOf(buildJsonObject {
                put("id", relationId ?: span!!.joinToString("-") { it.getValue("id").jsonPrimitive.content })
                put("areas", areas)
            })))
            put("properties", buildJsonObject {
                put("productId", ticket.getValue("efaId"))
                put("priceLevelCode", level)
                put("priceLevelPublished", level)
                if (units != null) { put("totalUnits", units); put("numberOfUnits", units) }
            })
        }
    }

    private fun coord(lat: Double, lon: Double) = JsonArray(listOf(JsonPrimitive(lat), JsonPrimitive(lon)))

    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
