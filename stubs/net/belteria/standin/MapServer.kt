// Stands in for the map (GIS, WFS) server at the EFA backend's `tariffRegionGISUrl` (port 18088),
// which ticketing asks for the shapes of tariff regions: POST (text/plain)
// `request=GetFeature&service=wfs&...&OUTPUTFORMAT=GeoJSON&typename=GisAll&ID=<net>_<id>,...` answers
// {"mapObjects": <GeoJSON feature collection>} with the features of those ids (ignoring case) from
// stubs/data/gis-areas.json; any other request is 400.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.URLDecoder

class MapServer(port: Int = 18088, dataFile: File = File("stubs/data/gis-areas.json")) : StandInServer(port) {
    private val features = Json.parseToJsonElement(dataFile.readText()).jsonObject.getValue("features").jsonArray.map { it.jsonObject }

    override fun handle(exchange: HttpExchange) {
        val form = exchange.body().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8").lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (exchange.requestMethod != "POST" || !form["request"].equals("GetFeature", ignoreCase = true)
            || !form["outputformat"].equals("GeoJSON", ignoreCase = true)) {
            return exchange.answer(400, """{"Message":"Only GetFeature as GeoJSON is served"}""")
        }
        val ids = form["id"].orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        exchange.answer(200, buildJsonObject {
            put("mapObjects", buildJsonObject {
                put("type", "FeatureCollection")
                put("features", JsonArray(features.filter { it.getValue("id").jsonPrimitive.content.lowercase() in ids }))
            })
            put("error", JsonNull)
        }.toString())
    }
}
