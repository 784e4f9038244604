package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

object HTTP {

    object TicketShopModule {

        suspend fun createOrder(
            body: CreateOrderRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> {
            return try {
                val requestUrl = UrlHelper.concat(baseUrl, "Shop/CreateOrder")
                val response = httpClient.request {
                    url(requestUrl)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }.body<CreateOrderRequest.Response>()
                if (response is IResponse) {
                    // A response carrying an error object is reported as a failure
                    val error: ResponseError? = response.error
                    if (error != null) {
                        // The server's messageID becomes the error code and its message the error
                        // text.
                        Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
            } catch (exception: SocketTimeoutException) {
                belteriaLogger.error(exception) { "Socket timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "Connect timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "Request timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                // Any other IO failure that is not one of the timeouts above is reported as a
                // missing internet connection.
                belteriaLogger.error(exception) { "IO error" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JSON conversion error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "Serialization error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // The HTTP status itself becomes the common error code. For example, 503 gives
                // code 503, while a status outside 400..599, such as 302, falls back to
                // InternalError.
                if (exception.response.status.value in 400..599) {
                    Result.error(
                        TicketingError.common(exception.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "Unknown error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

}
