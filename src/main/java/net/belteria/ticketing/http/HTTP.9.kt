package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TicketProductRequest
import java.io.IOException

internal object HTTP {

    internal object EfaModule {

        /**
         * Sends a GET to the given url and never throws: every failure comes back as an error
         * Result carrying a TicketingError.
         */
        suspend fun requestTicketProduct(url: String): Result<TicketProductRequest.Response> {
            return try {
                val response: TicketProductRequest.Response = httpClient
                    .request {
                        url(url)
                        method = HttpMethod.Get
                    }.body()
                // A body that decoded fine can still carry an error; its messageID and message
                // become the returned error.
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        Result.error(TicketingError(code = responseError.messageID, message = responseError.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // In Ktor these timeout types are IOExceptions, so they must stay ahead of the
                // IOException branch or timeouts would be reported as a missing connection.
                belteriaLogger.error(e) { "SocketTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Any other I/O failure is reported as no internet connection.
                belteriaLogger.error(e) { "IOException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                // A body that cannot be decoded is reported as an invalid response.
                belteriaLogger.error(e) { "JsonConvertException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: ResponseException) {
                // Only 4xx and 5xx statuses are passed on as common errors
                val status = e.response.status.value
                // until excludes 600, so statuses 400 through 599 pass through as the error code,
                // e.g. 404 gives common error 404.
                if (status in 400 until 600) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(code = TicketingErrorCodes.InternalError.code, message = "Unknown error"))
                }
            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Throwable: ${t.message} (${t::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InternalError.code, message = "Unknown error"))
            }
        }
    }
}
