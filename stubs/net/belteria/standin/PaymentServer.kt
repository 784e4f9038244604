// Plain stand-in for the Belteria payment (billing) server that payment/backend/HTTPBackend calls:
// GET /Payment/Customer/PaymentInfosV2, GET /Payment/Customer/Tokenize/{providerName} and
// POST /Payment/Customer/FavourPaymethod. Customers and providers come from stubs/data/payment.json,
// one customer per bearer token's `sub` claim (401 without one). It answers unpaid: a tokenization
// hands out a redirect URL and records a new, inactive registration that never becomes paid.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File

class PaymentServer(port: Int = 18081, data: File = File("stubs/data/payment.json")) : StandInServer(port) {
    private val file = Json.parseToJsonElement(data.readText()).jsonObject
    private val providers = file.getValue("providers").jsonObject
    private val customers = file.getValue("customers").jsonObject.toMutableMap()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val sub = subject(exchange.requestHeaders.getFirst("Authorization"))
            ?: return exchange.answer(401, """{"message":"Unauthorized"}""")
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == "/Payment/Customer/PaymentInfosV2" ->
                exchange.answer(200, JsonObject(customer(sub) + ("error" to JsonNull)).toString())
            exchange.requestMethod == "GET" && path.startsWith("/Payment/Customer/Tokenize/") ->
                exchange.answer(200, tokenize(sub, path.removePrefix("/Payment/Customer/Tokenize/")).toString())
            exchange.requestMethod == "POST" && path == "/Payment/Customer/FavourPaymethod" ->
                exchange.answer(200, favour(sub, Json.parseToJsonElement(exchange.body()).jsonObject).toString())
            else -> exchange.answer(404, """{"message":"Not found"}""")
        }
    }

    private fun customer(sub: String): JsonObject = customers[sub]?.jsonObject ?: buildJsonObject {
        put("address", JsonNull)
        put("allCustomerResults", JsonArray(emptyList()))
        put("paymentAgreementInfos", JsonNull)
    }

    private fun registrations(sub: String) = customer(sub).getValue("allCustomerResults").jsonArray.map { it.jsonObject }

    private fun store(sub: String, registrations: List<JsonElement>) {
        customers[sub] = JsonObject(customer(sub) + ("allCustomerResults" to JsonArray(registrations)))
    }

    private fun tokenize(sub: String, providerName: String): JsonObject {
        val provider = providers[providerName]?.jsonObject ?: return buildJsonObject {
            put("unknownPaymentProvider", true); put("redirectUrl", ""); put("requiresDob", false); put("success", false)
        }
        val customerId = "$sub-$providerName"
        if (registrations(sub).none { it["paymentProvider"]?.jsonPrimitive?.content == providerName }) {
            store(sub, registrations(sub) + buildJsonObject {
                put("paymentProvider", providerName)
                put("active", false)
                put("customerResult", buildJsonObject {
                    put("status", 1); put("statusDate", JsonNull); put("balance", 0.0); put("paymentMethod", JsonNull)
                    put("paymentMethodLabel", JsonNull); put("customerId", customerId); put("pairingKey", JsonNull)
                    put("paymethods", JsonArray(emptyList())); put("integratedPaymentPossible", false); put("error", JsonNull)
                })
            })
        }
        val dob = (customer(sub)["address"] as? JsonObject)?.get("dob")
        return buildJsonObject {
            put("unknownPaymentProvider", false)
            put("redirectUrl", "$baseUrl/Provider/$providerName/Tokenize/$customerId")
            put("requiresDob", provider.getValue("requiresDob").jsonPrimitive.boolean && (dob == null || dob == JsonNull))
            put("success", true)
        }
    }

    /** Marks the pay method as the favourite of its registration, and the others as not. */
    private fun favour(sub: String, payload: JsonObject): JsonObject {
        fun text(key: String) = payload.getValue(key).jsonPrimitive.content
        var found = false
        val changed = registrations(sub).map { registration ->
            val result = registration["customerResult"] as? JsonObject
            if (registration["paymentProvider"]?.jsonPrimitive?.content != text("providerName") || result == null ||
                result["customerId"]?.jsonPrimitive?.content != text("customerId")) return@map registration
            val paymethods = result.getValue("paymethods").jsonArray.map { it.jsonObject }
            if (paymethods.none { it["paymethodId"]?.jsonPrimitive?.content == text("paymethodId") }) return@map registration
            found = true
            val favoured = paymethods.map {
                JsonObject(it + ("isFavorite" to JsonPrimitive(it["paymethodId"]?.jsonPrimitive?.content == text("paymethodId"))))
            }
            JsonObject(registration + ("customerResult" to JsonObject(result + ("paymethods" to JsonArray(favoured)))))
        }
        if (!found) return buildJsonObject {
            put("success", false)
            put("error", buildJsonObject { put("subject", "FavourPaymethod"); put("message", "Unknown pay method"); put("messageId", 100) })
        }
        store(sub, changed)
        return buildJsonObject { put("success", true); put("error", JsonNull) }
    }
}
