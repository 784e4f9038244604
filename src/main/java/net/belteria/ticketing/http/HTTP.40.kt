package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest

object HTTP {

    object TicketShopModule {
        /**
         * Posts the payload as JSON to the GetVoucherStatus endpoint under baseUrl with the token
         * as bearer auth. Every failure, including one reported inside a parsed response, comes
         * back as a failed Result because the last catch takes any Throwable.
         */
        suspend fun requestVoucherStatus(
            body: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                val url = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                httpClient.request {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)

                    method = HttpMethod.Post
                }.body<VoucherStatusRequest.Response>().also {
                    // A response that carries an error becomes a failure
                    (it as? IResponse)?.error?.let {
                        // The return leaves the whole function, so the success wrapping below is
                        // skipped.
                        return Result.error(
                            TicketingError(
                                it.messageID,
                                it.message
                            )
                        )
                    }
                }.let { Result.success(it) }
            } catch (e: SocketTimeoutException) {
                // The timeout catches sit above the IOException catch so that a timeout is
                // reported as RequestTimeOut, not NoInternetConnection.
                belteriaLogger.error(e) { "Socket Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException" }
                // Both decoding failures map to InvalidResponse with an empty message.
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // An HTTP status from 400 to 599 is passed on as the error code itself. Any other
                // status becomes InternalError. Neither case is logged.
                when (e.response.status.value) {
                    in 400..599 -> {
                        Result.error(TicketingError.common(e.response.status.value, ""))
                    }

                    else -> {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Request voucher status: Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
