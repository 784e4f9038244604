package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.efa.TariffScopeRequest

internal object HTTP {
    internal object EfaModule {
        suspend fun requestTariffScope(url: String): Result<TariffScopeRequest.Response> {
            return try {
                val response = httpClient.get {
                    url(urlString = url)
                }.body<TariffScopeRequest.Response>()

                // A successfully decoded body can still carry an error object, which turns the
                // call into a failure using that object's messageID and message.
                if (response is IResponse) {
                    if (response.error != null) {
                        Result.error(
                            TicketingError(
                                response.error!!.messageID,
                                response.error!!.message
                            )
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) {}
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: ResponseException) {
                // Statuses 400 through 599 are passed on as the error code itself, for example 404
                // becomes code 404. Any other status becomes InternalError. This branch does not
                // log.
                if (e.response.status.value in 400 .. 599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) {}

                Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }
    }
}
