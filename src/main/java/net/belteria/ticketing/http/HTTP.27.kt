package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest

object HTTP {

    object TicketShopModule {

        /**
         * Failures come back as Result.error rather than being thrown, because every Throwable is
         * caught below.
         */
        suspend fun createCiBoOrder(
            body: CreateCiBoOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ): Result<CreateCiBoOrderRequest.Response> {
            try {
                val response: HttpResponse =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreateCiBoOrder")) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                        bearerAuth(accessToken)
                    }

                val responseData: CreateCiBoOrderRequest.Response = response.body()

                // A response body can still carry an error. If the body type does not implement
                // IResponse, it counts as a success.
                val err = (responseData as? IResponse)?.error

                if (err == null) return Result.success(responseData)

                return Result.error(TicketingError(messageID = err.messageID, err.message))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Could not convert response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Could not deserialize response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (e: ResponseException) {
                // Client and server error statuses are passed on as common errors
                if (e.response.status.value in 400..599) {
                    // The HTTP status is used directly as the common error code, so 503 becomes
                    // common(503).
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unexpected error" }
            }
            // This is reached after an unexpected Throwable, or after a ResponseException whose
            // status falls outside 400..599. The latter is not logged.
            return Result.error(
                TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                )
            )
        }
    }
}
