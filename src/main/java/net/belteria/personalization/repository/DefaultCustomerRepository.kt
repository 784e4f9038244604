/*
 * Forwards every customer call, with its arguments in the same order, to the
 * CustomerNetworkProvider passed in at construction, and returns the provider's Pair as it comes.
 * Nothing is cached, retried or checked here, so swapping the provider changes all behaviour. None
 * of these methods renews the access token, so it must already be valid when it reaches them.
 */
package net.belteria.personalization.repository

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.provider.network.CustomerNetworkProvider

/**
 * The customer data, as its network provider gives it.
 */
class DefaultCustomerRepository(private val networkProvider: CustomerNetworkProvider) {

    /**
     * Result and error come straight from the provider's getCustomerPaymentInfos.
     */
    suspend fun getCustomerPaymentInfos(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<AllPaymentInfoResult?, BelteriaError?> =
        networkProvider.getCustomerPaymentInfos(accessToken, mainRequestParameters)

    /**
     * Passes favourPaymethodData through without validating it.
     */
    suspend fun postCustomerFavourPaymethod(
        accessToken: String,
        favourPaymethodData: FavourPaymethodData,
        mainRequestParameters: MainRequestParameters
    ): Pair<FavourPaymethodResult?, BelteriaError?> =
        networkProvider.postCustomerFavourPaymethod(accessToken, favourPaymethodData, mainRequestParameters)

    /**
     * The Pair is not inspected, so a provider answer with neither result nor error reaches the
     * caller as it is.
     */
    suspend fun postCustomerDeactivate(
        accessToken: String,
        deactivateData: DeactivationData,
        mainRequestParameters: MainRequestParameters
    ): Pair<DeactivationResult?, BelteriaError?> =
        networkProvider.postCustomerDeactivate(accessToken, deactivateData, mainRequestParameters)

    /**
     * Same pass-through for the marketing confirmation, with marketingData unchanged.
     */
    suspend fun postCustomerConfirmMarketing(
        accessToken: String,
        marketingData: MarketingData,
        mainRequestParameters: MainRequestParameters
    ): Pair<MarketingResult?, BelteriaError?> =
        networkProvider.postCustomerConfirmMarketing(accessToken, marketingData, mainRequestParameters)
}
