package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest

object HTTP {

    object TicketShopModule {

        /**
         * Sends a JSON POST HTTP request to the TicketShop API to get the subscription info for the given [SubscriptionInfoRequest.Payload]
         *
         * @param body The object to be serialized as JSON and sent to the api
         *
         * @param accessToken bearer token for the authentication header
         *
         * @param baseUrl the base url the request will be sent to
         *
         * @return a successful [Result] holding the [SubscriptionInfoRequest.Response],
         * or a failed [Result] built from the relevant [TicketingError]
         *
         * */
        suspend fun requestSubscriptionInfo(
            body: SubscriptionInfoRequest.Payload, accessToken: String, baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            return try {
                val httpClient = httpClient
                // "Shop/SubscriptionInfo" is appended to whatever base the caller supplies.
                val finalUrl = UrlHelper.concat(baseUrl, "Shop/SubscriptionInfo")
                val request = HttpRequestBuilder().apply {
                    url(finalUrl)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }
                // A body that cannot be mapped to the Response type fails here and is reported as
                // InvalidResponse by the catches below.
                val response = httpClient.request(request).call.body<SubscriptionInfoRequest.Response>()

                (response as? IResponse)?.error?.let {
                    return Result.error(TicketingError(it.messageID, it.message))
                }
                Result.success(response)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                // Socket has timed out waiting for data.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                // Host didn't accept the connection in time.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                // Request has timed out.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Json convert error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // HTTP error statuses are passed on unchanged as common error codes, so a 404
                // becomes code 404. Any other status, such as a 3xx, is reported as an internal
                // error.
                if (e.response.status.value in 400..599)
                    Result.error(TicketingError.common(e.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }

}
