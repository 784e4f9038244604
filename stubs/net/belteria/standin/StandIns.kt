// Starts the stand-in servers (for the servers that can't be had here) on 127.0.0.1, before the
// host example delivers any call. Each server file says what it stands in for.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.util.Base64

object StandIns {
    private var started = false

    /** Starts every stand-in once; later calls do nothing. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        PaymentServer().start()
        PersonalizationStandIn().start()
        EfaServer().start()
        CiboStandIn().start()
        ShopServer.start()
        ProductListServer().start()
        TicketPersonalizationServer().start()
        MapServer().start()
        IdentityServer().start()
        PushServer().start()
    }
}

/** A server on 127.0.0.1:[port] whose [handle] answers every request. */
abstract class StandInServer(val port: Int) {
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { runCatching { handle(it) }.onFailure { e -> it.answer(500, """{"message":"${e.message}"}""") } } }
            start()
        }
    }

    val baseUrl get() = "http://127.0.0.1:$port"

    protected abstract fun handle(exchange: HttpExchange)

    /** The `sub` claim of a bearer JWT; the signature is not checked. */
    protected fun subject(authorization: String?): String? = runCatching {
        val payload = authorization!!.removePrefix("Bearer ").split('.')[1]
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject.getValue("sub").jsonPrimitive.content
    }.getOrNull()

    /** The user a bearer token names: its `sub` claim when it is a JWT, else the token itself. */
    protected fun user(authorization: String?): String? {
        val token = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() && it != authorization } ?: return null
        return subject(authorization) ?: token
    }

    protected fun HttpExchange.body() = requestBody.readBytes().decodeToString()

    protected fun HttpExchange.answer(status: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}
