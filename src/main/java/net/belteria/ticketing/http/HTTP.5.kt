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
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.StopZoneRequest

internal object HTTP {
    internal object EfaModule {
        suspend fun requestStopZone(
            url: String,
        ): Result<StopZoneRequest.Response> =
            try {
                // Decoding errors from body() land in the JsonConvertException or
                // SerializationException branches below and become InvalidResponse.
                httpClient
                    .get(url)
                    .body<StopZoneRequest.Response>()
                    .let { response ->
                        if (response is IResponse) {
                            // A successfully decoded body can still report a server-side error,
                            // which turns into a failure carrying that error's messageID and
                            // message.
                            val error = response.error
                            if (error != null) {
                                Result.error(
                                    TicketingError(error.messageID, error.message),
                                )
                            } else {
                                Result.success(response)
                            }
                        } else {
                            // Response types that don't implement IResponse have no error field,
                            // so a decoded body is always a success.
                            Result.success(response)
                        }
                    }
            } catch (throwable: Throwable) {
                // Maps each kind of request failure to a ticketing error
                when (throwable) {
                    is SocketTimeoutException -> {
                        // The three timeout branches must stay above the IOException branch.
                        // Ktor's timeout exceptions are IOExceptions, so moving them below would
                        // report timeouts as "no internet connection".
                        belteriaLogger.error(throwable) { "Socket timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is ConnectTimeoutException -> {
                        belteriaLogger.error(throwable) { "Connect timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is HttpRequestTimeoutException -> {
                        belteriaLogger.error(throwable) { "Request timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is IOException -> {
                        // Any other I/O failure is reported as having no connection, whatever its
                        // actual cause.
                        belteriaLogger.error(throwable) { "No internet connection" }
                        val error = TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                        Result.error(error)
                    }

                    is JsonConvertException -> {
                        belteriaLogger.error(throwable) { "Invalid JSON response" }
                        val error = TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                        Result.error(error)
                    }

                    is SerializationException -> {
                        belteriaLogger.error(throwable) { "Serialization failed" }
                        val error = TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                        Result.error(error)
                    }

                    is ResponseException -> {
                        val statusCode = throwable.response.status.value
                        // An HTTP error status such as 404 or 503 is passed through as the common
                        // error code. Any other status, for example 3xx, becomes InternalError.
                        if (statusCode in 400..599) {
                            val error = TicketingError.common(throwable.response.status.value, "")
                            Result.error(error)
                        } else {
                            val error =
                                TicketingError(
                                    TicketingErrorCodes.InternalError.code,
                                    "Unknown error",
                                )
                            Result.error(error)
                        }
                    }

                    else -> {
                        belteriaLogger.error(throwable) { "Unknown error" }
                        val error =
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error",
                            )
                        Result.error(error)
                    }
                }
            }
    }
}
