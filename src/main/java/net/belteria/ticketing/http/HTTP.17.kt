package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest

object HTTP {

    object PersonalizationModule {
        suspend fun requestSavedExternalProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> = handleResponse {
            // Dollar signs are escaped so Kotlin sends $expand, $count, $filter, $orderby and
            // $skip literally instead of as templates; $skip=0 starts from the first record.
            val requestUrl = UrlHelper.concat(
                baseUrl,
                "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"
            )
            val httpResponse = httpClient.request {
                url(requestUrl)
                bearerAuth(accessToken)
                method = HttpMethod.Get
            }
            httpResponse.body<GetFavouriteProductsRequest.Response>()
        }
    }
}
