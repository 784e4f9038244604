package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import kotlin.Result

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.Homezone

object HTTP {
    object TicketShopModule {
        /**
         * Sends a GET request to the server to fetch a list of homezones based on the provided parameters.
         *
         * @param accessToken The access token used for the query.
         * @param baseUrl The base URL for the request.
         * @return A [Result] containing a list of [Homezone] objects if the request succeeds, or a [TicketingError] if it fails.
         */
        suspend fun getHomezoneList(
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {

            return try {
                val url = UrlHelper.concat(baseUrl, "Homezones/GetHomezoneList")
                val result = getHttpClient().request {
                    url(url)
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }
                // Decoding failures here surface as JsonConvertException or SerializationException
                // and map to InvalidResponse.
                val response = result.body<List<Homezone>>()

                // Responses that carry a server error are turned into a ticketing error
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                getBelteriaLogger().error(e) { "Socket timeout" }
                // Timeout errors carry an empty message; the caller gets only the code.
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                getBelteriaLogger().error(e) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                getBelteriaLogger().error(e) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                getBelteriaLogger().error(e) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                getBelteriaLogger().error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                getBelteriaLogger().error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                e.response.apply {
                    when (this.status.value) {
                        in 400..599 -> {
                            // Any 4xx or 5xx status is passed on unchanged as a common error code,
                            // e.g. 404 becomes code 404.
                            return Result.error(TicketingError.common(this.status.value, ""))
                        }

                        else -> {
                            // Any other status raised here, such as a 3xx, is reported as an
                            // internal error.
                            return Result.error(
                                TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                getBelteriaLogger().error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }
}
