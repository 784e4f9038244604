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
import kotlin.Result
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest

object HTTP {

    object TicketShopModule {

        /**
         * Posts the cancel request and turns every outcome into a Result, so no exception leaves
         * this function and all failures arrive as a TicketingError.
         */
        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ): Result<CancelSubscriptionRequest.Response> {
            return try {
                val response =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/CancelSubscripton")) {
                            contentType(ContentType.Application.Json)
                            setBody(body)
                            bearerAuth(accessToken)
                        }.body<CancelSubscriptionRequest.Response>()

                // A successful HTTP call can still carry an error in its body. For IResponse
                // types, a non-null error makes the call fail, with the server's messageID used as
                // the ticketing error code.
                when (response) {
                    is IResponse -> {
                        val error = response.error
                        if (error != null) {
                            Result.error(
                                TicketingError(
                                    ticketingErrorCode = error.messageID,
                                    error.message
                                )
                            )
                        } else {
                            Result.success(response)
                        }
                    }

                    else -> {
                        // Responses that don't implement IResponse have no error field, so any
                        // decoded body counts as success.
                        Result.success(response)
                    }
                }
            } catch (err: SocketTimeoutException) {
                // The three timeout catches must stay above the IOException catch. Ktor's timeout
                // exceptions are IOExceptions, so below it they would be reported as no connection
                // instead of a timeout.
                belteriaLogger.error(err) { "Socket timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: ConnectTimeoutException) {
                belteriaLogger.error(err) { "Connect timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: HttpRequestTimeoutException) {
                belteriaLogger.error(err) { "Request timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: IOException) {
                // Any other I/O failure is reported as missing connectivity.
                belteriaLogger.error(err) { "Network error" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (err: JsonConvertException) {
                // A body that can't be decoded into the Response type maps to InvalidResponse,
                // whichever decoding layer throws.
                belteriaLogger.error(err) { "Invalid JSON response" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (err: SerializationException) {
                belteriaLogger.error(err) { "Serialization error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (err: ResponseException) {
                // Client and server error statuses are passed on as common error codes
                if (err.response.status.value in 400..599) {
                    // The HTTP status itself becomes the common error code, so 404 stays 404.
                    // Statuses outside 400..599 become InternalError.
                    Result.error(
                        TicketingError.common(
                            err.response.status.value,
                            ""
                        )
                    )
                } else
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
            } catch (err: Throwable) {
                // Catches everything else, so the caller always gets a Result.
                belteriaLogger.error(err) { "Unknown error" }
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
