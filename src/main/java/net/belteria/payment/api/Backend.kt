/*
 * Declares the three suspending backend calls, each returning a kotlin Result, and builds the
 * backend chain from configuration. The base is either a mock or an HTTP client using the
 * configured base URL. When caching is enabled, a cache wraps the base. The authorization
 * middleware is always the outermost layer.
 */
package net.belteria.payment.api

import net.belteria.common.util.Context
import net.belteria.payment.PaymentManager
import net.belteria.payment.backend.CachedBackend
import net.belteria.payment.backend.CheckAuthorizationMiddleware
import net.belteria.payment.backend.HTTPBackend
import net.belteria.payment.backend.MockBackend

interface Backend {
    suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response>
    suspend fun customerTokenize   (data: API.CustomerTokenize   .Request): Result<API.CustomerTokenize   .Response>
    suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response>

    companion object {
        internal fun createFromConfiguration(configuration: PaymentManager.Configuration, context: Context): Backend {
            // When useMockBackend is set, baseUrl is ignored.
            val backend = if (configuration.useMockBackend) {
                                MockBackend()
                            } else {
                                HTTPBackend(
                                    baseUrl         = configuration.baseUrl,
                                    context         = context
                                )
                            }.let { if (configuration.enableCaching) CachedBackend(it) else it }

            // Because this wrapper is applied last, every call enters it before reaching the cache
            // or the base backend.
            return CheckAuthorizationMiddleware(backend)
        }
    }
}
