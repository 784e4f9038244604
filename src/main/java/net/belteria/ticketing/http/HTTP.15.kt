package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

// The personalization module's call that deletes a saved external product
// from the server and turns the reply into a result.
object HTTP {

    object PersonalizationModule {
        /**
         * Sends an authenticated DELETE to fullUrl and maps every exception to a failed Result, so
         * callers never have to catch anything.
         */
        suspend fun deleteSavedExternalProduct(
            fullUrl: String,
            accessToken: String
        ): Result<String> {
            return try {
                httpClient.request {
                    url(fullUrl)
                    bearerAuth(accessToken)
                    method = HttpMethod.Delete
                }.run {
                    val str = body<String>()
                    // Replies that carry an error object are turned into a failure
                    val reply: Any = str
                    if (reply is IResponse) {
                        val error = reply.error
                        if (error == null) Result.success(str)
                        else Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    } else {
                        Result.success(str)
                    }
                }
            } catch (ex: SocketTimeoutException) {
                // The Ktor timeout exceptions are subtypes of IOException, so these three handlers
                // must stay above the IOException one; otherwise timeouts would be reported as no
                // connection.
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
            } catch (ex: JsonConvertException) {
                // Both kinds of serialization failure map to InvalidResponse with an empty
                // message.
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Any 4xx or 5xx status is passed on as the error code itself, so 404 becomes
                // common error 404. Other statuses map to InternalError.
                if (ex.response.status.value in 400..599)
                    Result.error(TicketingError.common(ex.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: Throwable) {
                // This handler catches everything, so it must stay last or it would shadow the
                // specific handlers.
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
