package net.belteria.ticketing.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

  object TicketShopModule {
    /**
     * Posts the order result as JSON to the shop endpoint under baseUrl, authorised with the
     * caller's bearer token.
     */
    suspend fun createOrderResult(
      body: CreateOrderResultPayload,
      accessToken: String,
      baseUrl: String,
    ): Result<CreateOrderRequest.Response> {
      return handleResponse {
        // baseUrl and the route are joined by UrlHelper.concat.
        httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreatOrderResult")) {
          contentType(ContentType.Application.Json)
          setBody(body)
          bearerAuth(accessToken)
        }
      }
    }
  }

}
