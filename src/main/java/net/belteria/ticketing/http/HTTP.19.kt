package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest

object HTTP {

    object PersonalizationModule {

        suspend fun requestTicketPermissions(
            baseUrl: String,
            accessToken: String
        ): Result<GetTicketEntitlementsRequest.Response> {

            // Every failure below is turned into a Result.error, so callers never see an exception
            // from this call.
            return try {
                // The backslashes keep Kotlin from reading $expand and $select as string
                // templates, so the URL carries the literal OData query options.
                val ticketUrl = UrlHelper.concat(
                    baseUrl,
                    "/OData/TicketEntitlement/?\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
                )

                val response: GetTicketEntitlementsRequest.Response = httpClient
                    .prepareGet {
                        url(ticketUrl)
                        bearerAuth(accessToken)
                    }.execute().call.body()


                // A body that parsed can still report a failure through its error field; its
                // messageID becomes the error code.
                if (response is IResponse) {
                    val responseError: ResponseError? = response.error
                    if (responseError != null) {
                        Result.error(
                            TicketingError(
                                responseError.messageID,
                                responseError.message
                            )
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }

            } catch (e: SocketTimeoutException) {
                // The timeout catches must stay ahead of the IOException catch, which would
                // otherwise take them and report NoInternetConnection instead of RequestTimeOut.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                // Both JSON and serialization failures mean the body did not match the expected
                // model and map to InvalidResponse.
                belteriaLogger.error(e) { "JSON conversion failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // Client and server error statuses are passed on unchanged as the error code; any
                // other status becomes InternalError. This branch does not log.
                return if (e.response.status.value in 400..599) {
                    Result.error(
                        TicketingError.common(e.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

}
