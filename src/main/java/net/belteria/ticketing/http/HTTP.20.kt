package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import net.belteria.ticketing.data.personalization.TicketProperty

object HTTP {

    object PersonalizationModule {

        // Posts a ticket property; handleResponse turns response errors and
        // network, timeout and parsing failures into TicketingError results.
        suspend fun saveTicketProperty(
            body: TicketProperty,
            baseUrl: String,
            accessToken: String
        ): Result<TicketProperty> = handleResponse {

            val urlString = UrlHelper.concat(baseUrl, "OData/TicketProperty")

            // The result is the TicketProperty parsed from the response, not the object that was
            // sent.
            httpClient.post(urlString) {
                // JSON content type makes content negotiation serialize the TicketProperty body as
                // JSON.
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body<TicketProperty>()
        }

    }
}
