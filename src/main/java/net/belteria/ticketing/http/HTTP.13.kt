package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.identity.FederatedActivationAuthority
import java.io.IOException

/**
 * Sends a request and maps the decoded body, an error carried in the body,
 * or any failure to a [Result].
 */
internal suspend inline fun <reified T> handleResponse(
    method: HttpMethod,
    url: String,
    accessToken: String,
): Result<T> {
    // Each failure maps to one error code and never escapes as an exception. The timeout catches
    // must stay before IOException, because Ktor's timeout exceptions are IOException subtypes and
    // would otherwise be reported as NoInternetConnection.
    try {
        val response = httpClient.request {
            url(url)

            bearerAuth(accessToken)

            this.method = method
        }.body<T>()

        // Only body types implementing IResponse are checked. A decoded body that carries an error
        // becomes a failure, even though the HTTP call itself succeeded.
        if (response is IResponse) {
            response.error?.let { apiError ->
                return Result.error(
                    TicketingError(
                        code = apiError.messageID,
                        description = apiError.message,
                    ),
                )
            }
        }

        // No error reported in the body, so the decoded value counts as success.
        return Result.success(response)
    } catch (e: SocketTimeoutException) {
        belteriaLogger.error(e) { "Socket timeout" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                description = "",
            ),
        )
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "Connect timeout" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                description = "",
            ),
        )
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "Request timeout" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                description = "",
            ),
        )
    } catch (e: IOException) {
        belteriaLogger.error(e) { "I/O error" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.NoInternetConnection.code,
                description = "",
            ),
        )
    } catch (e: JsonConvertException) {
        // JSON that does not fit T is reported as InvalidResponse, not as a network problem.
        belteriaLogger.error(e) { "JSON conversion failed" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                description = "",
            ),
        )
    } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Serialization failed" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                description = "",
            ),
        )
    } catch (e: ResponseException) {
        val statusCode = e.response.status.value
        // HTTP 4xx/5xx statuses pass through unchanged as common error codes, so 404 becomes code
        // 404. Any other status, such as a 3xx, falls back to InternalError.
        return if (statusCode in 400..599) {
            Result.error(
                TicketingError.common(
                    code = statusCode,
                    description = "",
                ),
            )
        } else {
            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    description = "Unknown error",
                ),
            )
        }
    } catch (e: Throwable) {
        // Last resort for anything not matched above. It must stay last or it would shadow the
        // specific catches.
        belteriaLogger.error(e) { "Unknown error" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                description = "Unknown error",
            ),
        )
    }
}

internal class HTTP {

    object IdentityModule {
        suspend fun requestFederatedActivationAuthorities(
            baseUrl: String,
            accessToken: String,
        ): Result<List<FederatedActivationAuthority>> {
            // T is inferred from the declared return type, so the body decodes as a list of
            // authorities.
            return handleResponse(
                HttpMethod.Get,
                "$baseUrl/GetAuthorities",
                accessToken,
            )
        }
    }

}
