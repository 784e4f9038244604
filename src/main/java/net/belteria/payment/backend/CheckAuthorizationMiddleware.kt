/*
 * Wraps another Backend so that each of its three calls runs only when the request carries a
 * non-blank token. Every override reads the token and hands the call to checkAndRun. That helper
 * either logs and returns a 401 failure or forwards the unchanged request to the wrapped backend.
 */
package net.belteria.payment.backend

import io.ktor.http.HttpStatusCode

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.payment.Error
import net.belteria.payment.api.API
import net.belteria.payment.api.Backend
import net.belteria.payment.error

/**
 * Backend middleware.
 * Wraps a Backend and checks the token of each request for availability.
 */
class CheckAuthorizationMiddleware(
    private val backend: Backend
    ): Backend {
    private val logger: Logger = Logging.logger("Payment")

    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> {
        val token = data.token
        // The bound method reference lets one generic helper cover each request and response type.
        return checkAndRun(token, data, "customerPaymentInfo", backend::customerPaymentInfo)
    }

    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> {
        val token = data.token
        return checkAndRun(token, data, "favourPaymentMethod", backend::favourPaymentMethod)
    }

    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> {
        val token = data.token
        return checkAndRun(token, data, "customerTokenize", backend::customerTokenize)
    }

    private suspend fun <D, R> checkAndRun(
        token: String?, data: D, fnName: String, block: suspend (D) -> Result<R>
    ): Result<R> {
        // isNullOrBlank rejects null, empty and whitespace-only tokens; the token itself is not
        // parsed or verified here.
        if (token.isNullOrBlank()) {
            logger.error { "$fnName() requires a set token." }

            // Returns early, so the wrapped backend is never called for this request.
            return Result.error(Error.http(HttpStatusCode.Unauthorized))
        }

        return block(data)
    }

}
