package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest

object HTTP {
    object EfaModule {
        /**
         * Performs a GET and decodes the body. Every failure, including a decoded body that
         * carries an error, is returned as Result.error rather than thrown.
         */
        suspend fun requestProductInstance(
            url: String,
        ): Result<ProductInstanceRequest.Response> {
            try {
                val response = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<ProductInstanceRequest.Response>()

                // A body can decode and still report a server error; a non-null error becomes a
                // failure carrying the server's messageID and message.
                if(response is IResponse) {
                    return response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    return Result.success(response)
                }

            } catch (e: HttpRequestTimeoutException) {
                // These timeout catches must stay before IOException: the Ktor timeout types
                // extend IOException and would otherwise be reported as NoInternetConnection.
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: io.ktor.client.network.sockets.SocketTimeoutException) {
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: io.ktor.client.network.sockets.ConnectTimeoutException) {
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(
                    TicketingError.common(
                        CommonErrorCodes.NoInternetConnection.code,
                        "",
                    ),
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "handleResponse" }
                // TODO: if the response difers from what is expected from client side. Or some message from server, parse would crash.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "handleResponse" }
                // TODO: if the response didnt fit from client side. Or some message from server, parse would crash.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // The HTTP status itself becomes the error code, e.g. 404 gives code 404. Any
                // other status maps to InternalError. This branch logs nothing.
                if (e.response.status.value in 400..599) {
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Catches anything not matched above, so the caller always gets a Result.
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
