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
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.DetailOrder

// Order-detail request of the ticket shop: performs the call, decodes the order
// and maps each failure to a result.
object HTTP {
    object TicketShopModule {
        suspend fun getDetailOrder(
            body: DetailOrder.Payload,
            accessToken: String,
            baseUrl: String?
        ): Result<OrderResult> {
            // The three timeout catches come before IOException so that a timeout maps to
            // RequestTimeOut rather than NoInternetConnection. The broad Throwable catch comes
            // last, so every failure becomes an error result.
            try {
                val resourceURL = UrlHelper.concat(baseUrl, path = "Shop/DetailOrder")
                val response = httpClient.post(resourceURL) {
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                    setBody(body)
                }
                val result = response.body<OrderResult>()
                // A decoded body can still carry an error. When it does, that error wins over the
                // success result and is returned with the server's own messageID and message.
                if (result is IResponse) {
                    result.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(result)
            } catch (es: SocketTimeoutException) {
                belteriaLogger.error(es) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: ConnectTimeoutException) {
                belteriaLogger.error(es) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: HttpRequestTimeoutException) {
                belteriaLogger.error(es) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: IOException) {
                belteriaLogger.error(es) { "Network error" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (es: JsonConvertException) {
                belteriaLogger.error(es) { "Could not convert response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (es: SerializationException) {
                belteriaLogger.error(es) { "Could not deserialize response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (es: ResponseException) {
                // For an HTTP status from 400 to 599, the status number itself becomes the common
                // error code. For example, 404 gives code 404. Any other status is reported as
                // InternalError.
                when (es.response.status.value) {
                    in 400..599 -> return Result.error(TicketingError.common(es.response.status.value, ""))
                    else -> return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (t: Throwable) {
                belteriaLogger.error(t) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
