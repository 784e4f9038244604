package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.io.IOException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TariffAreaRequest

object HTTP {

    object EfaModule {
        // Requests the tariff area from the given URL and maps each failure to a ticketing error.
        suspend fun requestTariffArea(url: String): Result<TariffAreaRequest.Response> {
            // Catch order matters: the timeout handlers must stay ahead of the IOException
            // handler, which would otherwise report any timeout that is an IOException as a lost
            // connection.
            return try {
                val response = httpClient.get {
                    url(url)
                }.body<TariffAreaRequest.Response>()

                // A decoded body can still carry an error; a non-null error becomes a failure with
                // its messageID and message, while a null error counts as success.
                if (response is IResponse) {
                    response.error?.let {
                        Result.error(
                            TicketingError(it.messageID, it.message)
                        )
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection." }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                // Both decoding failures map to the same InvalidResponse code.
                belteriaLogger.error(e) { "Invalid response." }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch(e: SerializationException) {
                belteriaLogger.error(e) { "Could not deserialize response." }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Map HTTP error statuses to common errors
                if (e.response.status.value in 400..599) {
                    // The HTTP status is used directly as the common error code, e.g. 404 gives
                    // TicketingError.common(404, "").
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    // Statuses outside 400..599 have no common code, so they become InternalError.
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Any other failure becomes InternalError.
                belteriaLogger.error(e) { "Unknown error." }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
