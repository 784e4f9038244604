package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import java.io.IOException

object HTTP {

    // ticket shop
    object TicketShopModule {

        /**
         * Posts to Homezones/GetMyHomezones with the bearer token. Failures come back as a Result
         * error rather than being thrown, because the final catch takes any Throwable.
         */
        suspend fun getMyHomezones(accessToken: String, baseUrl: String): Result<List<Homezone>> {

            return try {
                val url = UrlHelper.concat(baseUrl = baseUrl, path = "Homezones/GetMyHomezones")

                val statement = httpClient.preparePost(url) {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    // The request body is an empty JSON object.
                    setBody("{}")
                }

                val response: List<Homezone> = statement.execute().body()

                // A response that carries its own error is reported as a failure
                val error = (response as? IResponse)?.error
                if (error == null) {
                    Result.success(response)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }

            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { PrintBuilder("SocketTimeout in getHomezones").build().message }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { PrintBuilder("ConnectTimeout in getHomezones").build().message }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { PrintBuilder("RequestTimeout in getHomezones").build().message }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { PrintBuilder("No Internet Connection").build().message }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { PrintBuilder("Unexpected Json in getHomezones").build().message }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { PrintBuilder("Invalid response in getHomezones").build().message }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // An HTTP error status is passed on as the error code, so a 404 becomes common
                // error 404. Any other status maps to InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { PrintBuilder("Unexpected exception occurred in getHomezones").build().message }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
