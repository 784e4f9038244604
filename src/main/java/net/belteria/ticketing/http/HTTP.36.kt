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
import net.belteria.ticketing.http.model.shop.QRCodeRequest

object HTTP {

    object TicketShopModule {

        /**
         * Posts the payload to Shop/QRCode under baseUrl, with the access token sent as bearer
         * auth. Every failure is caught and returned as a Result.error carrying a TicketingError.
         */
        suspend fun requestQRCode(
            body: QRCodeRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<QRCodeRequest.Response> {
            return try {
                httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/QRCode"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                    .body<QRCodeRequest.Response>()
                    .let {
                        // A decoded body can still hold an error object. When it does, the result
                        // is a failure with that messageID and message, even though the HTTP call
                        // itself succeeded.
                        if (it is IResponse) {
                            it.error?.let { error ->
                                Result.error<QRCodeRequest.Response>(TicketingError(error.messageID, error.message))
                            }
                                ?: Result.success(it)
                        } else Result.success(it)
                    }

            } catch (e: HttpRequestTimeoutException) {
                // The timeout catches come before the IOException one so that timeouts report
                // RequestTimeOut instead of NoInternetConnection.
                belteriaLogger.error(e) { "QRCodeShopCall requestException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "QRCodeShopCall socketException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "QRCodeShopCall connectException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) { //Catch some other io exceptions
                // Any other I/O failure is reported as lost connectivity.
                belteriaLogger.error(e) { "QRCodeShopCall ioException error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "QRCodeShopCall unmarshal error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, "")) //The response doesn't meet the expected format
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "QRCodeShopCall unmarshal error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, "")) //The response doesn't meet the expected format
            } catch (e: ResponseException) {
                // For statuses 400 to 599 the HTTP status itself becomes the error code, so a 404
                // yields code 404.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "QRCodeShopCall generel error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
