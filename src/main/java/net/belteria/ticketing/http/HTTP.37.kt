package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlin.Result
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.QuotaTicket
import java.io.IOException

val belteriaLogger = BelteriaLogger("HTTP")

object HTTP {

    // Builds a new error on each access, using the NoSSLConnection code.
    val TicketingError.Companion.ConnectionSecurityProblem : TicketingError
        get() = TicketingError(CommonErrorCodes.NoSSLConnection.code, "Connection problem" )

    object TicketShopModule {

        suspend fun requestQuotaTickets(
            accessToken: String,
            baseUrl : String
        ): Result<QuotaTicket.Response> {
            return try {
                val httpClient = httpClient

                HttpStatement(HttpRequestBuilder().apply {
                    url(UrlHelper.concat(baseUrl, "Shop/QuotaTicket"))
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }, httpClient)
                    .execute()
                    .handleResponse()

            } catch (ex: Throwable) {
                // Every failure, including one from reading the body, ends as Result.error instead
                // of being thrown.
                ex.handleResponse()
            }
        }
    }

    // A body that implements IResponse and carries an error becomes a failure with the server's
    // messageID and message, even on a 2xx status.
    suspend inline fun <reified T> HttpResponse.handleJustResponse(): Result<T> {
        return when (val ret = body<T>()) {
            is IResponse -> ret.error?.let { error ->
                Result.error(
                    TicketingError(
                        error.messageID,
                        error.message
                    )
                )
            } ?: Result.success(ret)
            else -> Result.success(ret)
        }
    }
}

// Maps a failed request to the matching ticketing error.
private suspend inline fun <reified T> Throwable.handleResponse(): Result<T> {

    // The three timeout types are IOExceptions in Ktor, so they must stay above the IOException
    // branch or timeouts would be reported as no connection.
    return when (this) {

        is kotlinx.serialization.SerializationException -> {
            belteriaLogger.error(this){ "Serialization request." }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        }

        is SocketTimeoutException -> {
            belteriaLogger.error(this){ "SocketTimeoutException request." }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is ConnectTimeoutException -> {
            belteriaLogger.error(this) { "ConnectTimeoutException request." }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is HttpRequestTimeoutException -> {
            belteriaLogger.error(this) { "HttpRequestTimeoutException request." }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is IOException -> {
            belteriaLogger.error(this) { "IOException request." }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        }

        is io.ktor.serialization.JsonConvertException -> {
            belteriaLogger.error(this) { "JsonConvertException request." }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        }

        is ResponseException -> {
            // Any 4xx or 5xx status is passed on as the error code itself, e.g. 404 becomes a
            // common error with code 404. Other statuses map to InternalError. This branch logs
            // nothing.
            if (this.response.status.value in 400..599){
                return Result.error(TicketingError.common(this.response.status.value, ""))
            } else {
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        else -> {
            belteriaLogger.error(this){ "Unknown error." }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }
}

private suspend inline fun <reified T> HttpResponse.handleResponse(): Result<T> {
    // Deserialization errors thrown by body() are not caught here; they reach the caller's catch
    // and become InvalidResponse.
    return when (val ret = body<T>()) {
        is IResponse -> ret.error?.let { error ->
            Result.error(
                TicketingError(
                    error.messageID,
                    error.message
                )
            )
        } ?: Result.success(ret)
        else -> Result.success(ret)
    }
}
