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
import net.belteria.ticketing.http.model.gis.GisWFSRequest

class HTTP {

    object GisModule {
        // Posts the body as plain text to the given URL and maps the response or its failures to a Result.
        suspend fun requestGisMapObjects(body: String, fullUrl: String): Result<GisWFSRequest.Response> {
            // Every failure is returned as Result.error, never thrown, and the timeout and network
            // cases carry an empty message.
            try {
                val response = httpClient.post(fullUrl) {
                    contentType(ContentType.Text.Plain)
                    setBody(body)
                }
                val json: GisWFSRequest.Response = response.call.body()
                // Only responses implementing IResponse carry an error field; any other response
                // is returned as success unchecked.
                if (json !is IResponse) return Result.success(json)
                // A non-null error object turns an HTTP-level success into an error, using the
                // server's messageID and message.
                json.error?.let {
                    return Result.error(TicketingError(it.messageID, it.message))
                }
                return Result.success(json)
            } catch (t: HttpRequestTimeoutException) {
                belteriaLogger.error(t) { "Request timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: ConnectTimeoutException) {
                belteriaLogger.error(t) { "Connection timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: SocketTimeoutException) {
                belteriaLogger.error(t) { "Socket timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: IOException) {
                belteriaLogger.error(t) { "Network error" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (t: JsonConvertException) {
                belteriaLogger.error(t) { "Invalid JSON response" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (t: SerializationException) {
                belteriaLogger.error(t) { "Response could not be deserialized" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (t: ResponseException) {
                // Status codes 400 to 599 are passed through as the common error code, e.g. 503
                // stays 503; any other status maps to InternalError.
                return Result.error(
                        if (t.response.status.value in 400..599)
                            TicketingError.common(t.response.status.value, "")
                        else
                            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Unknown error" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }
    }
}
