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
import net.belteria.ticketing.http.model.shop.ConfirmGuestOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest

/**
 * HTTP function collection
 * */
internal object HTTP {

    /* TicketShopModule */
    internal object TicketShopModule {

        /**
         * Posts the guest order confirmation to Shop/ConfirmGuestOrder. Every failure, including a
         * decoding failure, is returned as Result.error instead of being thrown.
         */
        suspend fun confirmGuestOrder(
            body: ConfirmGuestOrderRequest.Payload?,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> {
            return try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/ConfirmGuestOrder")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }

                val result = response.body<CreateOrderRequest.Response>()

                (result as? IResponse)?.error?.let {
                    return Result.error(TicketingError(it.messageID, it.message))
                }

                Result.success(result)
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException){
                belteriaLogger.error(ex) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException){
                belteriaLogger.error(ex) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // The HTTP status itself becomes the common error code for client and server
                // errors. For example, a 503 yields code 503.
                val code = ex.response.status.value
                if (code in 400..599) {
                    Result.error(TicketingError.common(code, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code,  "Unknown error"))
            }
        }
    }

}
