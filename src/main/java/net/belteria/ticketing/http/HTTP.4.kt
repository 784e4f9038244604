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
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.StopTariffRequest

object HTTP {

    object EfaModule {
        // Fetches the stop tariff and maps each kind of failure to a ticketing error result.
        suspend fun requestStopTariff(url: String): Result<StopTariffRequest.Response> {
            return try {
                val response: StopTariffRequest.Response = httpClient.request { url(url); method = HttpMethod.Get }.body()
                // A response can decode successfully and still carry a server-reported error,
                // which becomes an error result with the server's message ID and text.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    Result.error(TicketingError(messageId = error.messageID, message = error.message))
                } else {
                    Result.success(response)
                }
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
                belteriaLogger.error(ex) { "No internet connection" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(messageId = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(messageId = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (ex: ResponseException) {
                // The HTTP status becomes the error code for 4xx and 5xx, so a 404 is reported as
                // code 404.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(TicketingError.common(ex.response.status.value, ""))
                    else -> Result.error(TicketingError(message = "Unknown error", messageId = TicketingErrorCodes.InternalError.code))
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(
                    TicketingError(
                        message = "Unknown error",
                        messageId = TicketingErrorCodes.InternalError.code,
                    ),
                )
            }
        }
    }

}
