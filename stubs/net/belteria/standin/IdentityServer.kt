// Plain stand-in for the identity (sign-in federation) server whose base URL the
// getFederatedActivationAuthorities call passes (port 18089): GET <base>/GetAuthorities, with a bearer
// token (401 without), answers the authorities a ticket can be activated through, from
// stubs/data/identity.json. The `Federate?entityId=` page the app opens from them is not served.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class IdentityServer(port: Int = 18089, private val dataFile: File = File("stubs/data/identity.json")) : StandInServer(port) {
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" || !exchange.requestURI.path.endsWith("/GetAuthorities")) return exchange.answer(404, """{"Message":"Not found"}""")
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() && !it.startsWith("Bearer") } == null) return exchange.answer(401, """{"Message":"Unauthorized"}""")
        exchange.answer(200, Json.parseToJsonElement(dataFile.readText()).jsonObject.getValue("authorities").toString())
    }
}
