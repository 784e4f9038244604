/*
 * Implements the customer endpoints by forwarding each call to HTTP.Customer and turning the
 * returned Result into a value-and-error pair. Each method reorders its arguments: it receives the
 * access token first and MainRequestParameters last, but passes MainRequestParameters first, then
 * the token, then any request body. The class keeps no state besides its logger, so calls are
 * independent of one another.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.http.HTTP
import net.belteria.personalization.util.ErrorException

class DefaultCustomerNetworkProvider : CustomerNetworkProvider() {
    /**
     * The tag string differs from the class name, so this class's trace lines are filed under
     * DefaultPersonalizationNetworkProvider.
     */
    private val logger: Logger = Logging.logger("DefaultPersonalizationNetworkProvider")

    override suspend fun getCustomerPaymentInfos(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<AllPaymentInfoResult?, BelteriaError?> {
        // Only this method and postCustomerFavourPaymethod write a trace entry, and the deactivate
        // and marketing calls run without logging.
        logger.trace { "getCustomerPaymentInfos" }
        // The failure branch casts the exception to ErrorException unchecked. Any other exception
        // type stored in the Result throws ClassCastException here instead of becoming a
        // BelteriaError.
        return HTTP
            .Customer
            .paymentInfo(
                mainRequestParameters,
                accessToken
            ).let { result ->
                result.getOrNull() to if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            }
    }

    override suspend fun postCustomerFavourPaymethod(
        accessToken: String,
        favourPaymethodData: FavourPaymethodData,
        mainRequestParameters: MainRequestParameters
    ): Pair<FavourPaymethodResult?, BelteriaError?> {
        logger.trace { "postCustomerFavourPaymethod" }
        // On success the pair is (value, null). On failure getOrNull gives null, so the pair
        // becomes (null, error). For example, a successful FavourPaymethodResult r yields (r,
        // null).
        return HTTP
            .Customer
            .favourPaymethod(
                mainRequestParameters,
                accessToken,
                favourPaymethodData,
            ).let { result ->
                result.getOrNull() to if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            }
    }

    /**
     * The parameter deactivateData is passed as the third argument to HTTP.Customer.deactivate,
     * the request body slot.
     */
    override suspend fun postCustomerDeactivate(
        accessToken: String,
        deactivateData: DeactivationData,
        mainRequestParameters: MainRequestParameters
    ): Pair<DeactivationResult?, BelteriaError?> {
        return HTTP
            .Customer
            .deactivate(
                mainRequestParameters,
                accessToken,
                deactivateData,
            ).let { result ->
                result.getOrNull() to if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            }
    }

    /**
     * The override is named postCustomerConfirmMarketing while the HTTP call is confirmMarketing,
     * and the MarketingData is passed through as the body.
     */
    override suspend fun postCustomerConfirmMarketing(
        accessToken: String,
        marketingData: MarketingData,
        mainRequestParameters: MainRequestParameters
    ): Pair<MarketingResult?, BelteriaError?> {
        return HTTP
            .Customer
            .confirmMarketing(
                mainRequestParameters,
                accessToken,
                marketingData,
            ).let { result ->
                result.getOrNull() to if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            }
    }

}
