package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest

object HTTP {
    object PersonalizationModule {
        @Suppress("TooGenericExceptionCaught")
        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String,
        ): Result<UploadTicketEntitlementImageRequest.Response> {
            // Every failure, including unexpected ones, is returned as a Result.error, so callers
            // never see a thrown exception.
            try {
                val client = httpClient
                val ticketEntitlementUrl = UrlHelper.concat(baseUrl, "TicketEntitlement")
                val imageData = ticketEntitlementFormData(uploadData)
                val multipartData = MultiPartFormDataContent(formData(imageData))

                val response: HttpResponse = client.post {
                    url(ticketEntitlementUrl)
                    bearerAuth(accessToken)
                    setBody(multipartData)
                }

                val responseContent = response.body<UploadTicketEntitlementImageRequest.Response>()
                // A successfully parsed body can still carry an error object, and that makes the
                // call fail with the server's messageID as the code.
                if (responseContent is IResponse) {
                    responseContent.error?.let { responseError ->
                        val error = TicketingError(responseError.messageID, responseError.message)
                        return Result.error(error)
                    }
                }

                return Result.success(responseContent)
            } catch (e: SocketTimeoutException) {
                // The timeout handlers must stay ahead of the IOException handler. On the JVM
                // these Ktor timeout types are IOExceptions, so after it they would be reported as
                // NoInternetConnection.
                belteriaLogger.error(e) { "socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "connection timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "io exception" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "invalid response from server" }
                // Both conversion failures mean the body could not be read as a Response, so both
                // map to InvalidResponse.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "invalid response from server" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                val statusCode = e.response.status.value
                // Client and server errors pass their raw HTTP status through as a common error
                // code, e.g. 404 stays 404. Any other status becomes InternalError.
                if (statusCode in 400..599) {
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }
    }
}
