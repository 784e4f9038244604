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

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest

object HTTP {

    object TicketShopModule {


        /**
         * Posts the activation payload and never throws: every failure comes back as a
         * TicketingError inside the Result, whether it is an error reported in the response body,
         * a timeout, a network failure, an unparseable body or an HTTP error status.
         */
        suspend fun activateTicket(
            body: ActivateTicketRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<ActivateTicketRequest.Response> = try {
            val response = httpClient
                .post {
                    url(UrlHelper.concat(baseUrl, "Shop/Activation"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                .body<ActivateTicketRequest.Response>().let {
                    // An error object in a parsed response wins over the body. The return inside
                    // let exits activateTicket, so Result.success is skipped and the server's
                    // messageID becomes the error code.
                    if (it is IResponse) {
                        it.error?.let { error ->
                            return Result.error(
                                TicketingError(
                                    code = error.messageID,
                                    description = error.message
                                )
                            )
                        }
                    }
                    Result.success(it)
                }

            response
        } catch (e: SocketTimeoutException) {
            belteriaLogger.error(e) { socketTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { connectTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { requestTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            belteriaLogger.error(e) { ioLog }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            belteriaLogger.error(e) { jsonConvertLog }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { serializationLog }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // A 4xx or 5xx status is passed on as the common error code, for example 404 gives
            // code 404. Any other status becomes InternalError.
            if (e.response.status.value in 400..599)
                Result.error(TicketingError.common(e.response.status.value, ""))
            else
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { unknownLog }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }

    private val socketTimeoutLog = "SocketTimeoutException while handling response"
    private val connectTimeoutLog = "ConnectTimeoutException while handling response"
    private val requestTimeoutLog = "HttpRequestTimeoutException while handling response"
    private val ioLog = "IOException while handling response"
    private val jsonConvertLog = "JsonConvertException while handling response"
    private val serializationLog = "SerializationException while handling response"
    private val unknownLog = "Throwable while handling response"
}
