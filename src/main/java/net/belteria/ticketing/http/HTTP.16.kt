package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest

object HTTP {

    object PersonalizationModule {

        suspend fun requestFavouriteProducts(
            baseUrl: String,
            accessToken: String
        ): Result<GetFavouriteProductsRequest.Response> {
            return handleResponse {
                // load favourite products
                httpClient.request {
                    // Backslashes keep Kotlin from reading $count, $filter, $orderby and $skip as
                    // string templates, so they reach the server as literal OData query options,
                    // sorted by Created ascending.
                    url(
                        UrlHelper.concat(
                            baseUrl,
                            "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created asc&\$skip=0"
                        )
                    )
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }.body<GetFavouriteProductsRequest.Response>()
            }
        }
    }
}
