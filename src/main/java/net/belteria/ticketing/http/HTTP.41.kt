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
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies

object HTTP {
    object TicketShopModule {
        /**
         * Method to Check if a customer is deletable.
         *
         * It performs an http call with the given parameters.
         *
         * @param accessToken The access token to authenticate the http call.
         * @param baseUrl     The base url for the http call.
         * @return Response information containing information about the delete-dependencies that possibly exist for the user.
         */
        suspend fun requestCheckDeleteDependencies(
            accessToken: String,
            baseUrl: String,
        ): Result<CheckDeleteDependencies.Response> {
            try {
                val response = httpClient.post(
                    urlString = UrlHelper.concat(baseUrl, "Customer/CheckDeleteDependencies")
                ) {
                    contentType(ContentType.Application.Json)
                    // The endpoint takes no parameters, so an empty JSON object is sent to match
                    // the JSON content type.
                    setBody("{}")
                    bearerAuth(accessToken)
                }.body<CheckDeleteDependencies.Response>()

                // Only bodies implementing IResponse carry an error field; when it is non-null, a
                // response that parsed successfully still becomes a failed Result with the
                // server's messageID and message.
                if (response !is IResponse) return Result.success(response)
                return response.error
                    ?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(response)

            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { socketTimeoutMessage }
                // Socket, connect and whole-request timeouts all map to the same RequestTimeOut
                // code with an empty message. Callers cannot tell them apart; only the log can.
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { connectTimeoutMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { requestTimeoutMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // IOException is the parent of SocketTimeoutException so keep this line after that one
                // IO exceptions are most likely no internet connection issues
                belteriaLogger.error(e) { ioExceptionMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { jsonConvertMessage }
                // A body that cannot be mapped to the response model is reported as
                // InvalidResponse, not as a network failure.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { serializationMessage }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // This is a special exception thrown by Ktor, when the expectSuccess feature is used and
                // an error occurs (2xx codes are allowed)
                return if (e.response.status.value in 400..599) {
                    // Any 4xx or 5xx status is passed through as the common error code, so a 404
                    // yields code 404. Any other status falls to InternalError. This branch writes
                    // nothing to the log.
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // This is the catch all clause. Which means that all unhandled (aka unexpected) exceptions will be
                // caught by this segment.
                belteriaLogger.error(e) { unknownErrorMessage }
                // Every outcome, including unexpected throwables, is returned as a Result, so this
                // method never throws to the caller.
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }
}

// <editor-fold desc="EXTRAS">
private const val socketTimeoutMessage = "Response Error: Socket Timeout Exception"
private const val connectTimeoutMessage = "Response Error: Connect Timeout Exception"
private const val requestTimeoutMessage = "Response Error: Http Request Timeout Exception"
private const val ioExceptionMessage = "Response Error: IOException"
private const val jsonConvertMessage = "Response Error: Failed to convert json to model class"
private const val serializationMessage = "Response Error: Failed to serialize json"
private const val unknownErrorMessage = "Response Error: Unknown error"
// </editor-fold>
