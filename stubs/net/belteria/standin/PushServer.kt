// Stands in for the push notification service of the push library (port 18090), per channel: the
// registration (`Registration/<channel>/Profile`: POST keeps the profile sent and answers a new
// token; PATCH and GET with that token as bearer change and answer its profile) and the
// subscriptions (`Subscription/<channel>/<Service|Stop|Trip>`: POST keeps each subscription sent
// under a new id and answers the ids, GET answers the token's kept ones of that type with their
// `subscriptionId`, DELETE drops the ids in its body). An unknown or missing token answers 401.
// Nothing is sent to a device; all is kept in memory.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.UUID

class PushServer(port: Int = 18090) : StandInServer(port) {
    private class Registration(var profile: JsonElement) {
        /** Per subscription type, the kept subscriptions by id. */
        val subscriptions = mutableMapOf<String, MutableMap<Long, JsonObject>>()
    }

    /** Per channel, the registrations by token. */
    private val channels = mutableMapOf<String, MutableMap<String, Registration>>()
    private var nextId = 1L

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path.size != 3 || path[0] !in setOf("Registration", "Subscription")) return exchange.answer(404, """{"message":"no such path"}""")
        val registrations = channels.getOrPut(path[1]) { mutableMapOf() }
        val body = exchange.body().takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement)
        if (path[0] == "Registration" && exchange.requestMethod == "POST") {
            val token = UUID.randomUUID().toString()
            registrations[token] = Registration(body!!)
            return exchange.answer(200, JsonPrimitive(token).toString())
        }
        val registration = registrations[user(exchange.requestHeaders.getFirst("Authorization"))]
            ?: return exchange.answer(401, """{"message":"unknown or missing token"}""")
        if (path[0] == "Registration") return when (exchange.requestMethod) {
            "PATCH" -> { registration.profile = body!!; exchange.answer(204, "") }
            "GET" -> exchange.answer(200, registration.profile.toString())
            else -> exchange.answer(405, """{"message":"method not allowed"}""")
        }
        if (path[2] !in setOf("Service", "Stop", "Trip")) return exchange.answer(404, """{"message":"no such subscription type"}""")
        val kept = registration.subscriptions.getOrPut(path[2]) { mutableMapOf() }
        when (exchange.requestMethod) {
            "POST" -> exchange.answer(200, JsonArray(body!!.jsonArray.map { subscription ->
                val id = nextId++
                kept[id] = subscription.jsonObject
                JsonPrimitive(id)
            }).toString())
            "GET" -> exchange.answer(200, JsonArray(kept.map { (id, subscription) ->
                JsonObject(subscription + ("subscriptionId" to JsonPrimitive(id)))
            }).toString())
            "DELETE" -> { body!!.jsonArray.forEach { kept.remove(it.jsonPrimitive.long) }; exchange.answer(204, "") }
            else -> exchange.answer(405, """{"message":"method not allowed"}""")
        }
    }
}
