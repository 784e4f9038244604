package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

object HTTP {


    object PersonalizationModule {
        // Sends a DELETE request and maps the response body or any failure to a Result.
        suspend fun deleteFavouriteProduct(fullUrl: String, accessToken:String): Result<String> {
            return try {
                val response: HttpResponse = httpClient.delete {
                        url(fullUrl)
                        bearerAuth(accessToken)
                }
                // The body is read as raw text, so a successful call returns the unparsed response
                // string.
                val data = response.body<String>()
                val body: Any = data
                if (body is IResponse) {
                    body.error?.let { error ->
                        Result.error(TicketingError(error.messageID,error.message))
                    } ?: run {
                        Result.success(data)

                    }
                } else {
                    Result.success(data)
                }
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(
                    TicketingError(
                        errorMessage = "",
                        errorCode = TicketingErrorCodes.InvalidResponse.code
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(
                    TicketingError(
                        errorMessage = "",
                        errorCode = TicketingErrorCodes.InvalidResponse.code
                    )
                )
            } catch (e: ResponseException) {
                // The HTTP status becomes the error code. For example, 404 yields code 404. Any
                // status outside 400..599, such as 302, maps to InternalError instead.
                return if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value,""))
                } else {
                    Result.error(
                        TicketingError(
                            errorMessage = "Unknown error",
                            errorCode = TicketingErrorCodes.InternalError.code
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result .error(
                    TicketingError(
                        errorMessage = "Unknown error",
                        errorCode = TicketingErrorCodes.InternalError.code
                    )
                )
            }
        }
    }
}
