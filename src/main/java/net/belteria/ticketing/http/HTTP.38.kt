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

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest

/**
 * Runs a request and maps its response and any failure to a [Result] carrying a [TicketingError].
 * A response that reports an error of its own becomes a failure as well.
 */
internal inline fun <T> handleResponse(call: () -> T): Result<T> {
    // Because this function is inline, the lambda can call suspend functions when the caller is
    // suspending, as requestSubscriptionContractEnd does.
    try {
        val response = call()
        // A response that decodes and arrives but carries an error object still becomes a failure,
        // using its messageID as the code.
        if (response is IResponse) {
            response.error?.let { error ->
                return Result.error(TicketingError(error.messageID, error.message))
            }
        }
        return Result.success(response)
    } catch (error: SocketTimeoutException) {
        belteriaLogger.error(error) { "Socket timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: ConnectTimeoutException) {
        belteriaLogger.error(error) { "Connect timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: HttpRequestTimeoutException) {
        belteriaLogger.error(error) { "Request timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: IOException) {
        belteriaLogger.error(error) { "Network error" }
        return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
    } catch (error: JsonConvertException) {
        belteriaLogger.error(error) { "Failed to convert response" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (error: SerializationException) {
        belteriaLogger.error(error) { "Failed to deserialize response" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (error: ResponseException) {
        // Status codes 400 to 599 are passed through as the error code. Any other status becomes
        // an internal error.
        return when (error.response.status.value) {
            in 400..599 -> Result.error(TicketingError.common(error.response.status.value, ""))
            else -> Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
            )
        }
    } catch (error: Throwable) {
        belteriaLogger.error(error) { "Unknown error" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = "Unknown error"
            )
        )
    }
}

object HTTP {

    object TicketShopModule {
        suspend fun requestSubscriptionContractEnd(
            body: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionContractEndRequest.Response> = handleResponse {
            // The base URL and the relative path are joined by UrlHelper.concat.
            httpClient.post(
                UrlHelper.concat(
                    baseUrl, "Shop/SubscriptionContractEnd"
                )
            ) {
                contentType(ContentType.Application.Json)
                setBody(body)
                // This sends the token as an "Authorization: Bearer <token>" header.
                bearerAuth(accessToken)
            }.body<SubscriptionContractEndRequest.Response>()
        }
    }

}
