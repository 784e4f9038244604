package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request

internal object HTTP {

    internal object TicketShopModule {
        /**
         * Every exception is caught and mapped to a failed Result, so callers check the Result
         * instead of catching.
         */
        suspend fun requestListOrdersV2(
            body: ListOrdersV2Request.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<ListOrdersV2Request.Response> =
            try {
                val client = getHttpClient()
                val httpResult = client.post(UrlHelper.concat(baseUrl, "Shop/ListOrdersV2")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val body = httpResult.body<ListOrdersV2Request.Response>()
                // A response carrying an error object is turned into a failure
                val error = if (body is IResponse) body.error else null
                // An error object in the body fails the call even when the HTTP status was
                // successful.
                if (error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(body)
                }

            } catch (e: SocketTimeoutException) {
                // Timeout catches must stay ahead of the IOException catch, since Ktor's timeout
                // exceptions are IOException subtypes and would otherwise be reported as
                // NoInternetConnection.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                // A malformed or unexpected response body is reported as InvalidResponse, never as
                // a network error.
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // HTTP error statuses are passed through as the error code, so a 404 reply becomes
                // a common error with code 404. Any other status, such as a 3xx, becomes
                // InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

    }
}
