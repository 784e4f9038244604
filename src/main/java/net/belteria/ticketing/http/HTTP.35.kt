package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.PriceDetailOrder

/**
 * Needed for the final catch of Throwable, which turns every remaining failure into an error
 * Result instead of letting it escape.
 */
@Suppress("TooGenericExceptionCaught")
object HTTP {

    object TicketShopModule {

        /**
         * Get price details due to a ticketshop order.
         *
         * @param baseUrl base URL the request path is appended to
         * @param accessToken bearer token sent with the request
         * @param body If null, [io.ktor.http.content.NullBody] is used.
         */
        suspend fun requestPriceDetailOrder(
            body: PriceDetailOrder.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<PriceDetailOrder.Response> {
            // The order of the catch clauses matters: Ktor's timeout exceptions are IOException
            // subclasses, so they must come before the IOException clause, or a timeout would be
            // reported as NoInternetConnection.
            return try {
                httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder"))
                    contentType(ContentType.Application.Json)
                    setBody<PriceDetailOrder.Payload?>(body)
                    bearerAuth(accessToken)
                }.body<PriceDetailOrder.Response>()
                    .run {
                        // A body that decodes successfully can still carry a server-side error; a
                        // non-null error takes precedence over the payload.
                        val responseError = if (this is IResponse) this.error else null
                        if (responseError != null) {
                            Result.error(
                                TicketingError(
                                    responseError.messageID,
                                    responseError.message,
                                ),
                            )
                        } else {
                            // Reached only when the body reports no error.
                            Result.success(this)
                        }
                    }
            } catch (e: SocketTimeoutException) {
                // All three timeout kinds map to the same RequestTimeOut code with an empty
                // message.
                belteriaLogger.error(e) { "SocketTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: IOException) {
                // Any other I/O failure, once the timeouts above are excluded, is treated as
                // missing connectivity.
                belteriaLogger.error(e) { "IOException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""),
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        "",
                    ),
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        "",
                    ),
                )
            } catch (e: ResponseException) {
                // Statuses 400 through 599 are passed on as the error code, so a 503 becomes
                // common error 503; any other status counts as an internal error.
                if (e.response.status.value in 400..<600) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error",
                        ),
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Throwable" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error",
                    ),
                )
            }
        }
    }

}
