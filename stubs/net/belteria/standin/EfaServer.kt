// Stands in for the journey planner (EFA) that the navigation asks for trips when it recalculates:
// GET <path>/XML_TRIP_REQUEST2 answers rapidJSON journeys from the request's origin (a stop, a stop's
// area, or a coordinate, which walks to the nearest stop) to its destination, built from the lines and
// their timetables in stubs/data/efa-lines.json.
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

class EfaServer(port: Int = 18083, dataFile: File = File("stubs/data/efa-lines.json")) : StandInServer(port) {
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

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" || !exchange.requestURI.path.endsWith("/XML_TRIP_REQUEST2")) {
            return exchange.answer(404, """{"error":{"message":"unknown request"}}""")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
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

    private fun coord(lat: Double, lon: Double) = JsonArray(listOf(JsonPrimitive(lat), JsonPrimitive(lon)))

    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
