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
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest

internal object HTTP {

    object EfaModule {

        // Fetches ticket details and maps each failure to a ticketing error.
        suspend fun requestTicketDetails(url: String): Result<TicketDetailsRequest.Response> =
            runCatching {
                // Any exception thrown by the request, the body decoding or the error check below
                // ends up in getOrElse, so this call never throws except from inside that mapping.
                httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketDetailsRequest.Response>().run {
                    // An error returned inside the response body turns into a failed result
                    val responseError = (this as? IResponse)?.error
                    // A body without a readable error counts as success, including any response
                    // type that is not an IResponse.
                    if (responseError == null) {
                        Result.success(this)
                    } else {
                        Result.error(
                            TicketingError(
                                responseError.messageID,
                                responseError.message
                            )
                        )
                    }
                }
            }.getOrElse {
                // On success getOrElse returns the inner result unchanged. The first matching
                // branch wins, so the timeout branches must stay above the broader IOException
                // branch, or timeouts would be reported as no connection.
                when (it) {
                    is ConnectTimeoutException -> {
                        belteriaLogger.error(it) { "Connect timeout" }
                        // All three timeout kinds map to the same common code with an empty
                        // message.
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is SocketTimeoutException -> {
                        belteriaLogger.error(it) { "Socket timeout" }
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is HttpRequestTimeoutException -> {
                        belteriaLogger.error(it) { "Request timeout" }
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is IOException -> {
                        belteriaLogger.error(it) { "No internet connection" }
                        Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
                    }

                    is JsonConvertException -> {
                        belteriaLogger.error(it) { "Could not convert response" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InvalidResponse.code,
                                ""
                            )
                        )
                    }

                    is SerializationException -> {
                        belteriaLogger.error(it) { "Could not deserialize response" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InvalidResponse.code,
                                ""
                            )
                        )
                    }

                    is ResponseException -> {
                        // Client and server errors pass the HTTP status through as the code, e.g.
                        // 404 becomes common error 404. Other statuses, such as a 3xx, become
                        // InternalError. This branch does not log.
                        if (it.response.status.value in 400..599) {
                            Result.error(TicketingError.common(it.response.status.value, ""))
                        } else {
                            Result.error(
                                TicketingError(
                                    TicketingErrorCodes.InternalError.code,
                                    "Unknown error"
                                )
                            )
                        }
                    }

                    else -> {
                        belteriaLogger.error(it) { "Unknown error" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error"
                            )
                        )
                    }
                }
            }
    }
}
