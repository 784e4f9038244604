package net.belteria.navigation.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import net.belteria.common.util.jsonNonstrict

/**
 * The client of the navigation's requests: JSON both ways, unknown keys passed over, and a status
 * of 300 or more thrown as an exception.
 */
internal val httpClient = HttpClient {
    expectSuccess = true
    install(ContentNegotiation) {
        json(jsonNonstrict)
    }
    // Installed with no defaults so that single requests can set timeouts; Ktor rejects
    // per-request timeouts without it.
    install(HttpTimeout)
}
