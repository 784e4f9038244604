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

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest

object HTTP {
    /**
     *
     * MODULES
     *
     */

    /**
     * EFA API
     */
    object EfaModule {
        suspend fun requestMunicipalityStops(url: String): Result<MunicipalityStopsRequest.Response> = try {
            val responseBody = httpClient.request(url) {
                method = HttpMethod.Get
            }.body<MunicipalityStopsRequest.Response>()

            // A successfully decoded body can still carry an error, which turns the call into a
            // failure with the server's message ID and text.
            if (responseBody is IResponse)
                responseBody.error?.let { err ->
                    Result.error(TicketingError(err.messageID, err.message))
                } ?: Result.success(responseBody)
            else
                Result.success(responseBody)
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            // The three timeout types above are IOException subclasses, so they must stay caught
            // first; any other I/O failure reaches here and is reported as no internet connection.
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            // Malformed or mismatched JSON is reported as an invalid response.
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // A 4xx or 5xx status becomes the error code itself, so a 404 yields code 404; any
            // other status is an internal error.
            if (e.response.status.value in 400..599) {
                Result.error(TicketingError.common(e.response.status.value, ""))
            } else
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }
}
