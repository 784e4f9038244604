/*
 * Implements PaymentManager by passing each request, with the current token attached, to a
 * Backend, then turning the backend's kotlin Result into a PaymentManager.Result through convert
 * and recording on it the serializer for that response type. The token is the only mutable state,
 * and every call reads it when the call starts.
 */
package net.belteria.payment

import net.belteria.common.util.Context
import net.belteria.payment.api.API
import net.belteria.payment.api.Backend

internal class PaymentManagerImpl(
    private val backend: Backend,
    internal val context: Context
): PaymentManager {
    /**
     * Starts empty; callers set it, and it affects only requests made after the change.
     */
    override var token: String = ""

    override suspend fun getPaymentInfo(data: API.CustomerPaymentInfo.Request): PaymentManager.Result<API.CustomerPaymentInfo.Response> =
        backend.customerPaymentInfo(data.withToken(token)).convert()
            .also { it.valueSerializer = API.CustomerPaymentInfo.Response.serializer() }
    override suspend fun getTokenizeUrl(data: API.CustomerTokenize.Request): PaymentManager.Result<API.CustomerTokenize.Response>        =
        backend.customerTokenize(data.withToken(token)).convert()
            .also { it.valueSerializer = API.CustomerTokenize.Response.serializer() }
    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): PaymentManager.Result<API.FavourPaymentMethod.Response> =
        backend.favourPaymentMethod(data.withToken(token)).convert()
            .also { it.valueSerializer = API.FavourPaymentMethod.Response.serializer() }
}
