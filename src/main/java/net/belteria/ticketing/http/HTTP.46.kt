package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest

object HTTP {

    object TicketShopModule {

        // Sends the guest order for validation and maps every failure to a TicketingError result.
        suspend fun validateGuestOrder(body: ValidateGuestOrderRequest.Payload, baseUrl: String): Result<ValidateGuestOrderRequest.Response> {
            return try {
                val client = httpClient

                val nativeUrl = UrlHelper.concat(baseUrl, "Shop/ValidateGuestOrder")

                val response = client.post(nativeUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }.body<ValidateGuestOrderRequest.Response>()

                // A response that decoded but carries an error is still a failure, and the
                // server's messageID and message are passed on unchanged. A response type that
                // doesn't implement IResponse is always treated as success.
                val error = if (response is IResponse) response.error else null
                if (error != null) {
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException ) {
                // Ktor's timeout exceptions are IOException subtypes, so these catches must stay
                // before the IOException one; otherwise a timeout would be reported as
                // NoInternetConnection.
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException ) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException ) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Any remaining I/O failure that is not a timeout is reported as no connection.
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "handle response" }
                // A body that cannot be decoded into Response maps to InvalidResponse.
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // HTTP error statuses become the common error code directly, so 503 yields code
                // 503. Any other status maps to InternalError. This branch does not log.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
