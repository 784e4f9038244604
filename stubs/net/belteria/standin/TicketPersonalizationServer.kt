// Stands in for the personalization server of the ticketing library (its `init` argument
// `personalizationBackend`, port 18087): the OData tickets a user keeps there, favourites (Usage 0)
// and saved external products (Usage 2), with their ticket properties, and the entitlement proofs.
// GET OData/Ticket/?$filter=(Usage eq n)&$orderby=Created asc|desc&$skip=k[&$expand=TicketProperty],
// POST OData/Ticket, DELETE OData/Ticket(id), POST OData/TicketProperty,
// GET OData/TicketEntitlement/?$expand=Ticket[,EntitlementDocument][&$filter=(Usage eq n and ID eq i)]
// [&$select=...], and POST TicketEntitlement (multipart: an `Annotation` part and `files`), which
// stores one proof, pending review, of the files sent. Every call needs a bearer token (401
// without); the user is its `sub` claim when it is a JWT, else the token itself, as at the shop.
// What is posted is kept in memory and read back; nothing is read from a file.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

class TicketPersonalizationServer(port: Int = 18087) : StandInServer(port) {
    private class Entitlement(val fields: JsonObject, val tickets: List<JsonObject>, val documents: List<String>)

    private var nextId = 1L
    // Per user: tickets by id (each with its "TicketProperty" list), entitlements by id.
    private val tickets = mutableMapOf<String, MutableMap<Long, JsonObject>>()
    private val entitlements = mutableMapOf<String, MutableMap<Long, Entitlement>>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val user = user(exchange.requestHeaders.getFirst("Authorization")) ?: return exchange.answer(401, """{"Message":"Unauthorized"}""")
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val own = tickets.getOrPut(user) { linkedMapOf() }
        val answer: JsonElement = when {
            exchange.requestMethod == "GET" && path.endsWith("OData/Ticket") -> {
                val usage = Regex("""Usage eq (\d+)""").find(query["\$filter"].orEmpty())?.groupValues?.get(1)?.toInt()
                val found = own.values.filter { usage == null || it["Usage"]?.jsonPrimitive?.content == usage.toString() }
                    .sortedBy { it.getValue("ID").jsonPrimitive.content.toLong() } // the order they were created in
                    .let { if (query["\$orderby"].orEmpty().endsWith("desc")) it.reversed() else it }
                val expand = query["\$expand"].orEmpty().split(',').contains("TicketProperty")
                buildJsonObject {
                    put("@odata.count", found.size)
                    put("value", JsonArray(found.drop(query["\$skip"]?.toIntOrNull() ?: 0)
                        .map { if (expand) it else JsonObject(it - "TicketProperty") }))
                }
            }
            exchange.requestMethod == "POST" && path.endsWith("OData/Ticket") -> {
                val ticket = JsonObject(json(exchange) + mapOf(
                    "ID" to JsonPrimitive(nextId++),
                    "Created" to JsonPrimitive(now()),
                    "TicketProperty" to JsonArray(emptyList()),
                ))
                own[ticket.getValue("ID").jsonPrimitive.content.toLong()] = ticket
                return exchange.answer(201, ticket.toString())
            }
            exchange.requestMethod == "DELETE" && path.contains("OData/Ticket(") -> {
                val id = path.substringAfterLast('(').removeSuffix(")").toLongOrNull()
                (id?.let(own::remove)) ?: return exchange.answer(404, """{"Message":"No such ticket"}""")
                return exchange.answer(204, "")
            }
            exchange.requestMethod == "POST" && path.endsWith("OData/TicketProperty") -> {
                val body = json(exchange)
                val ticketId = body["TicketID"]?.jsonPrimitive?.longOrNull
                val ticket = ticketId?.let { own[it] } ?: return exchange.answer(404, """{"Message":"No such ticket $ticketId"}""")
                val property = JsonObject(body + ("ID" to JsonPrimitive(nextId++)))
                own[ticketId] = JsonObject(ticket + ("TicketProperty" to JsonArray(ticket.getValue("TicketProperty") as JsonArray + property)))
                return exchange.answer(201, property.toString())
            }
            exchange.requestMethod == "GET" && path.endsWith("OData/TicketEntitlement") -> entitlementList(user, query)
            exchange.requestMethod == "POST" && path.endsWith("TicketEntitlement") -> upload(user, exchange)
                ?: return exchange.answer(400, """{"Message":"No files"}""")
            else -> return exchange.answer(404, """{"Message":"Not found"}""")
        }
        exchange.answer(200, answer.toString())
    }

    private fun json(exchange: HttpExchange) = Json.parseToJsonElement(exchange.body().ifBlank { "{}" }).jsonObject

    private fun now() = OffsetDateTime.now(ZoneId.of("Europe/Berlin")).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** The user's entitlements that `$filter` (Usage, ID) selects, with the fields of `$select` and what `$expand` names. */
    private fun entitlementList(user: String, query: Map<String, String>): JsonObject {
        val filter = query["\$filter"].orEmpty()
        val usage = Regex("""Usage eq (\d+)""").find(filter)?.groupValues?.get(1)
        val id = Regex("""ID eq (\d+)""").find(filter)?.groupValues?.get(1)?.toLong()
        val select = query["\$select"]?.split(',')?.toSet()
        val expand = query["\$expand"].orEmpty().split(',').toSet()
        val found = entitlements[user].orEmpty().filter { (key, e) ->
            (id == null || key == id) && (usage == null || e.fields["Usage"]?.jsonPrimitive?.content == usage)
        }.values
        return buildJsonObject {
            put("value", JsonArray(found.map { e ->
                val fields = select?.let { keys -> e.fields.filterKeys { it in keys } } ?: e.fields
                JsonObject(fields + listOfNotNull(
                    ("Ticket" to JsonArray(e.tickets)).takeIf { "Ticket" in expand },
                    ("EntitlementDocument" to JsonArray(e.documents.map { buildJsonObject { put("Document", it) } }))
                        .takeIf { "EntitlementDocument" in expand },
                ))
            }))
        }
    }

    /** Stores the files of a multipart upload as one proof, pending review, with its annotation and the ticket it names. */
    private fun upload(user: String, exchange: HttpExchange): JsonObject? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: return null
        // Latin-1 keeps every byte of the files as one char.
        val parts = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
            .filter { it.contains("\r\n\r\n") }
            .map { part ->
                val headers = part.substringBefore("\r\n\r\n")
                Regex("""(?<![a-z])name="?([^";\r\n]*)""").find(headers)?.groupValues?.get(1) to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            }
        val files = parts.filter { it.first == "files" }.map { Base64.getEncoder().encodeToString(it.second.toByteArray(Charsets.ISO_8859_1)) }
        if (files.isEmpty()) return null
        val annotation = parts.firstOrNull { it.first == "Annotation" }?.second?.let { String(it.toByteArray(Charsets.ISO_8859_1)) }
        val ticketData = annotation?.let { runCatching { Json.parseToJsonElement(it).jsonObject["TicketData"] as? JsonObject }.getOrNull() }
        val id = nextId++
        entitlements.getOrPut(user) { linkedMapOf() }[id] = Entitlement(
            buildJsonObject {
                put("ID", id)
                put("Created", now())
                put("Annotation", annotation)
                put("EligibleFrom", JsonNull)
                put("EligibleUntil", JsonNull)
                put("Approved", false)
                put("Usage", files.size)
                put("Status", "Pending")
            },
            listOfNotNull(ticketData?.let { JsonObject(it + ("ID" to JsonPrimitive(nextId++))) }),
            files,
        )
        return buildJsonObject { put("ProofIds", JsonArray(listOf(JsonPrimitive(id)))); put("Error", JsonNull) }
    }
}
