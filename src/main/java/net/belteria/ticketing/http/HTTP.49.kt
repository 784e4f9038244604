package net.belteria.ticketing.http

import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.SerializationException
import java.io.IOException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.logger.Logger
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.jsonTicketingParser

private val belteriaLogger: Logger by lazy {
    net.belteria.common.logger.Logging.logger("Ktor")
}

private val disableLoggingAttributeKey = AttributeKey<Boolean>("disableLogging")

val httpClient = HttpClient {
    // With expectSuccess, non-2xx responses throw ResponseException, which handleResponse maps to
    // an error code.
    expectSuccess = true
    install(Logging) {
        logger = object : io.ktor.client.plugins.logging.Logger {
            override fun log(message: String) {
                belteriaLogger.debug { message }
            }
        }
        level = LogLevel.ALL
        // Requests flagged with disableLoggingAttributeKey are not logged
        filter { it.attributes.getOrNull(disableLoggingAttributeKey) != true }
    }

    install(ContentNegotiation) {
        json(jsonTicketingParser)
    }

    install(DefaultRequest) {
        headers.append("x-belteria-api", "2.0")
    }
}

/**
 * Returns null on success; a failure not built by Result.error throws ClassCastException.
 */
fun <T> Result<T>.errorOrNull(): TicketingError? {
    if (isSuccess)
        return null

    val e = exceptionOrNull()

    return (e as ErrorException).error
}

/**
 * Precondition: the result is a failure from Result.error; on success the null cast throws
 * NullPointerException.
 */
fun <T> Result<T>.error(): TicketingError {
    val e = exceptionOrNull()

    return (e as ErrorException).error
}

fun <T> Result.Companion.error(error: TicketingError): Result<T> {
    return Result.failure(ErrorException(error))
}

private suspend inline fun <reified T> handleResponse(
    block: () -> HttpResponse
): Result<T> {
    try {
        val result = block()
        // Nullable decoding lets T be a nullable type; a body that cannot be decoded throws and is
        // caught below.
        val body = result.call.bodyNullable(typeInfo<T>()) as T

        // A decoded body that carries an error object becomes a failure even with HTTP success.
        if (body is IResponse) {
            body.error?.let {
                return Result.error(TicketingError(it.messageID, it.message))
            }
        }

        return Result.success(body)
    } catch (e: SocketTimeoutException) {
        belteriaLogger.error(e) { "SocketTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "ConnectTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "HttpRequestTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: IOException) {
        belteriaLogger.error(e) { "IOException" }
        return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
    } catch (e: io.ktor.serialization.JsonConvertException) {
        belteriaLogger.error(e) { "Failed to deserialize." }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
    } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Failed to deserialize." }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
    } catch (e: ResponseException) {
        // Status 404 becomes common error 404; other statuses fall back to InternalError.
        if (e.response.status.value in 400..599) {
            return Result.error(TicketingError.common(e.response.status.value, ""))
        }
        return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
    } catch (e: Throwable) {
        belteriaLogger.error(e) { "Other Exception" }

        return Result.error(
            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
        )
    }
}
