package net.belteria.ticketing.http

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

    object TicketShopModule {

        /**
         * Creates a guest order for a specific provider.
         *
         * @param body Payload for the order
         * @param paymentProvider Payment provider to determine endpoint
         * @param paymentMethod Payment method type
         * @param baseUrl Base URL for requests
         * @return Result with create order response or error
         */
        suspend fun createGuestOrder(
            body: CreateOrderRequest.Payload,
            paymentProvider: CreateGuestOrderProvider,
            paymentMethod: Int,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {
            // Building the URL and sending the request both run inside the error handling
            val response = handleResponse<CreateOrderRequest.Response> {
                // The provider's name and the numeric payment method become path segments, so
                // renaming the provider changes the endpoint called; e.g. provider name X with
                // method 2 gives "Shop/CreateGuestOrder/X/2".
                val endpoint = "Shop/CreateGuestOrder/${paymentProvider.name}/${paymentMethod}"
                val requestUrl = UrlHelper.concat(baseUrl, endpoint)

                httpClient.post(requestUrl) {
                    // The order payload is sent with a JSON content type.
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }

            return response
        }

    }

}
