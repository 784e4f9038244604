package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {

    object EfaModule {

        /**
         * Turns every outcome of the GET into a Result, so no exception leaves this function; the
         * last catch takes any Throwable.
         */
        suspend fun requestRelationOrigDest(
            url: String,
        ): Result<RelationsForOrigDestResponse> {
            // Keep the timeout catches above the IOException catch. Ktor's timeout exceptions are
            // IOException subtypes, so moving them below would report a timeout as
            // NoInternetConnection.
            try {
                val response = httpClient.get(url)

                // A response that carries an error object is reported as a failure
                val res = response.body<RelationsForOrigDestResponse>().also { it ->
                    (it as? IResponse)?.error?.let { error ->
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }

                // Reached only when no error object was found, because the return inside also
                // leaves the function early.
                return Result.success(res)
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Http_Request_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IOException" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }catch (e : JsonConvertException){
                belteriaLogger.error(e) { "JsonConvertException" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // A status from 400 to 599 becomes the error code itself, so 404 gives a common
                // error with code 404. Any other status becomes InternalError. This branch logs
                // nothing.
                when (e.response.status.value) {
                    in 400..599 -> return Result.error(TicketingError.common(e.response.status.value, ""))
                    else -> return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Throwable" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }


}
