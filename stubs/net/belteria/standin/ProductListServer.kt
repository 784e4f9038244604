// Stands in for the product-list server that ticketing/http/HTTP.kt's ProductListModule asks (GET, no
// token) at the direct and trip-result list URLs that `init` passes in: GET /<list>?_<seconds> answers
// {"Products": [...]} with the product blueprints of that list in stubs/data/ticketing.json
// ("productLists": "direct", "tripResults"); an unknown list is 404.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File

class ProductListServer(port: Int = 18086, private val dataFile: File = File("stubs/data/ticketing.json")) : StandInServer(port) {
    override fun handle(exchange: HttpExchange) {
        // Read on each request, so an edited data file is served at once.
        val lists = Json.parseToJsonElement(dataFile.readText()).jsonObject.getValue("productLists").jsonObject
        val products = lists[exchange.requestURI.path.trim('/')]
        if (exchange.requestMethod != "GET" || products == null) return exchange.answer(404, """{"Message":"No such product list"}""")
        exchange.answer(200, buildJsonObject { put("Products", products); put("Error", JsonNull) }.toString())
    }
}
