package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TicketTypeRequest

object HTTP {

    object EfaModule {

        /**
         * Failures come back as a Result error, never as a thrown exception. All three kinds of
         * timeout share one error code.
         */
        suspend fun requestTicketType(url: String): Result<TicketTypeRequest.Response> {
            return try {
                return handleResponse(httpClient.get(url))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "request time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "connection time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "socket time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "no internet connection" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "could not deserialize response object" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "could not convert JSON to object" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // The HTTP status itself becomes the error code for a 4xx or 5xx reply, so a 404
                // gives a common error with code 404. Any other status counts as an internal
                // error.
                if (ex.response.status.value in 400..599) {
                    Result.error(TicketingError.common(ex.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "unknown throwable" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}

/**
 * A body that implements IResponse and carries an error becomes a failed Result built from that
 * error's messageID and message. Any other body succeeds.
 */
private suspend inline fun <reified T> handleResponse(
    response: HttpResponse,
): Result<T> {
    val body = response.body<T>()
    if (body is IResponse && body.error != null) {
        val failure = body.error?.let {
            TicketingError(
                messageID = it.messageID,
                message = it.message,
            )
        }
        return if (failure != null) Result.error(failure) else Result.success(body)
    } else {
        return Result.success(body)
    }
}
