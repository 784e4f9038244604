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

internal object HTTP {

    internal object PersonalizationModule {
        /**
         * Posts the ticket to the OData Ticket endpoint and returns either the saved ticket or a
         * TicketingError; every caught exception becomes an error result rather than propagating.
         */
        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String,
        ): Result<PersonalizationTicket> {
            return try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/Ticket")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val result = response.body<PersonalizationTicket>()
                // A successfully parsed body can still carry an error object; when it does, its
                // message ID and text become the error.
                if (result is IResponse && result.error != null) {
                    return Result.error(TicketingError(result.error!!.messageID, result.error!!.message))
                }
                Result.success(result)
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Client and server statuses (400–599) are passed through as the error code; any
                // other status becomes InternalError.
                if (ex.response.status.value in 400..599) {
                    return Result.error(TicketingError.common(ex.response.status.value, ""))
                }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
