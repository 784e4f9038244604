package net.belteria.push.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import net.belteria.common.logger.Logger
import net.belteria.push.util.jsonPushParser

/**
 * Created on first use, so Ktor logging does not build the logger until a request logs something.
 */
val belteriaLogger: Logger by lazy { net.belteria.common.logger.Logging.logger("Ktor") }

internal val httpClient: HttpClient = HttpClient {

    // Non-2xx responses throw from the call instead of being returned, so callers must catch
    // failures rather than check status codes.
    expectSuccess = true

    install(Logging) {
        // Forwards Ktor's log output to the common logger
        logger = object : io.ktor.client.plugins.logging.Logger {
            override fun log(message: String) {
                belteriaLogger.debug { message }
            }
        }
        // HEADERS logs request lines and headers but not bodies, all at debug level; the
        // Authorization header is masked.
        level = LogLevel.HEADERS
        sanitizeHeader { header -> header == HttpHeaders.Authorization }
    }
    install(ContentNegotiation) {
        json(jsonPushParser)
        // The registration's token comes as a JSON string: decoded, not read as the raw text.
        removeIgnoredType<String>()
    }
}
