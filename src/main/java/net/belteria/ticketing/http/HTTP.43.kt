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
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone
import java.io.IOException

@Suppress("unused")
object HTTP {

    object TicketShopModule {

        /**
         * Disables the user's homezone. Network, parsing and HTTP failures are
         * mapped to a failed result carrying a [TicketingError].
         */
        suspend fun disableMyHomezone(
            accessToken: String,
            baseUrl: String,
            homezoneIdentifier: String,
        ): Result<DisableHomezone.Response> {
            // Every failure is returned as a failed Result, so callers never see an exception from
            // this call.
            try {
                val url = UrlHelper.concat(baseUrl, "Homezones/DisableMyHomezone")
                val response =
                    httpClient.post(url) {
                        contentType(ContentType.Application.Json)
                        setBody(DisableHomezone.Payload(homezoneIdentifier))
                        bearerAuth(accessToken)
                    }.body<DisableHomezone.Response>()

                (response as? IResponse)?.error?.let {
                    // A body that parsed successfully can still report an error. Its messageID and
                    // message become the TicketingError. A response that is not an IResponse
                    // always counts as success.
                    return Result.error(TicketingError(it.messageID, it.message))
                }

                return Result.success(response)

            } catch (ex: SocketTimeoutException) {
                // These timeout catches must stay above the IOException catch. Ktor's socket and
                // connect timeouts are IOExceptions, so moving them below would report a timeout
                // as NoInternetConnection.
                belteriaLogger.error(ex) { "Socket timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        subject = ""
                    )
                )
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        subject = ""
                    )
                )
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        subject = ""
                    )
                )
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.NoInternetConnection.code,
                        subject = ""
                    )
                )
            } catch (ex: JsonConvertException) {
                // Both JSON conversion and serialization failures map to InvalidResponse, with an
                // empty subject.
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        subject = ""
                    )
                )
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        subject = ""
                    )
                )
            } catch (ex: ResponseException) {
                // For 4xx and 5xx statuses, the raw status value itself is used as the common
                // error code, e.g. 404 gives code 404. Any other status falls through to
                // InternalError.
                when (ex.response.status.value) {
                    in 400..599 -> return Result.error(
                        TicketingError.common(
                            code = ex.response.status.value,
                            subject = ""
                        )
                    )

                    else -> return Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            subject = "Unknown error"
                        )
                    )
                }
            } catch (ex: Throwable) {
                // This is the last catch, so any exception not matched above ends up as
                // InternalError with the subject "Unknown error".
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        subject = "Unknown error"
                    )
                )
            }
        }
    }
}
