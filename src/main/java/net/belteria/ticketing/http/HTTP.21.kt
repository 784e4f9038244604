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
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError

object HTTP {

    object PersonalizationModule {

        /**
         * Calls 'OData/Ticket' (POST) to save a purchased product and returns the product entry from the response.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken :String
        ): Result<PersonalizationTicket> {
            // Every outcome comes back as a Result, so callers never have to catch anything thrown
            // by this call.
            return try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/Ticket")) {
                    contentType(ContentType.Application.Json)

                    setBody(body)
                    bearerAuth(accessToken)

                }.body<PersonalizationTicket>()

                // A response carrying an error is turned into a failure
                val error: ResponseError? = (response as? IResponse)?.error
                if (error != null) {
                    // The server's messageID and message are passed through unchanged as the
                    // failure.
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }


            } catch (e: SocketTimeoutException) {
                // The timeout handlers sit before the IOException handler so that a timeout is
                // reported as RequestTimeOut rather than NoInternetConnection.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Any other I/O failure is reported as having no internet connection.
                belteriaLogger.error(e) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                // Both a failed JSON conversion and a failed deserialization are reported as
                // InvalidResponse.
                belteriaLogger.error(e) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Response could not be deserialized" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
               // Only 4xx and 5xx statuses are passed on as the error code. Any other status
               // counts as an internal error.
               if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Anything not matched above becomes InternalError instead of propagating.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

        }
    }

}
