package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.get
import net.belteria.ticketing.http.model.efa.MunicipalityRequest

internal object HTTP {

    object EfaModule {

        // Fetches the municipality list; failures and error responses come back as TicketingError results.
        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> = handleResponse {
            // Body parsing runs inside the handleResponse block, so its exceptions get the same
            // handling as request failures.
            httpClient.get(url).body<MunicipalityRequest.Response>()
        }
    }
}
