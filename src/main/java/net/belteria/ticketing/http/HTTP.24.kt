package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import io.ktor.util.AttributeKey

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.util.DateTime
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.ProductListRequest

// Nested objects that hold the HTTP calls of the ticketing modules.
object HTTP {

    object ProductListModule {
        /**
         * Fetches and decodes the product list. Every exception ends up as a Result.error carrying
         * a TicketingError, so callers only branch on the Result.
         */
        suspend fun requestProductList(fullUrl: String?): Result<ProductListRequest.Response> {
            belteriaLogger.debug { "requesting product list with url: $fullUrl" }
            try {
                // The seconds suffix keeps caches from serving an old product list
                val url = "$fullUrl?_${DateTime().secondsSince1970}"
                // With fullUrl "/products" at 1700000000 seconds, the request goes to
                // "/products?_1700000000".
                val response = httpClient.get(url) {
                    attributes.put(AttributeKey("disableLogging"), true)
                }
                // Decoding failures here surface as JsonConvertException or SerializationException
                // and become InvalidResponse below.
                val responseBody = response.body<ProductListRequest.Response>()

                // A body that decodes but carries an error is still a failure, reported with the
                // server's messageID and message.
                if (responseBody is IResponse) {
                    val error = responseBody.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                return Result.success(responseBody)
            } catch (exception: SocketTimeoutException) {
                belteriaLogger.error(exception) { "socket timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "connect timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "request timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                belteriaLogger.error(exception) { "no internet connection" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // Statuses 400 to 599 become the error code unchanged, so a 503 gives common error
                // 503. Any other status maps to InternalError. Neither case is logged.
                return if (exception.response.status.value in 400..599) {
                    Result.error(TicketingError.common(exception.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

    object TicketShopModule

}
