package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest

object HTTP {

    object TicketShopModule {

        // Sends a modified-orders payload to the shop and maps the reply or any failure into a Result.
        suspend fun requestOrdersModified(body: OrderModifiedRequest.Payload, accessToken: String, baseUrl: String): Result<OrderModifiedRequest.Response> {
            try {
                val url = UrlHelper.concat(baseUrl, "Shop/OrderModified")
                val response: HttpResponse = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                val result: OrderModifiedRequest.Response = response.body()

                // A reply that decodes cleanly can still carry an error object. Its messageID and
                // message then replace the success result.
                if (result is IResponse) {
                    val error: ResponseError? = result.error
                    if (error != null) return Result.error(TicketingError(error.messageID, error.message))
                }
                return Result.success(result)
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Statuses from 400 to 599 become the error code itself, e.g. a 404 reply gives
                // common error 404. Any other status falls back to InternalError. This branch does
                // not log.
                return if (e.response.status.value in 400..599) Result.error(
                    TicketingError.common(
                        e.response.status.value,
                        ""
                    )
                )
                else Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }
    }
}
