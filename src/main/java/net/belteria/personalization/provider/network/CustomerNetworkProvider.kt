/*
 * Declares the four customer backend calls, which DefaultCustomerRepository forwards unchanged, so
 * an implementation alone decides transport and parsing. Each call gets the caller's access token
 * and MainRequestParameters. Each answers with a Pair whose first slot holds the parsed result and
 * whose second holds the BelteriaError.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult

/**
 * Extension point for the customer backend. Subclasses return a value or an error, never throwing
 * for ordinary request failures.
 */
abstract class CustomerNetworkProvider {

    /**
     * Reads all of the customer's payment info; it sends no body beyond the token and request
     * parameters.
     */
    abstract suspend fun getCustomerPaymentInfos(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<AllPaymentInfoResult?, BelteriaError?>

    /**
     * Sends the caller's FavourPaymethodData and answers with a FavourPaymethodResult.
     */
    abstract suspend fun postCustomerFavourPaymethod(
        accessToken: String,
        favourPaymethodData: FavourPaymethodData,
        mainRequestParameters: MainRequestParameters
    ): Pair<FavourPaymethodResult?, BelteriaError?>

    /**
     * Sends the caller's DeactivationData and answers with a DeactivationResult.
     */
    abstract suspend fun postCustomerDeactivate(
        accessToken: String,
        deactivateData: DeactivationData,
        mainRequestParameters: MainRequestParameters
    ): Pair<DeactivationResult?, BelteriaError?>

    /**
     * Sends MarketingData and answers with a MarketingResult.
     */
    abstract suspend fun postCustomerConfirmMarketing(
        accessToken: String,
        marketingData: MarketingData,
        mainRequestParameters: MainRequestParameters
    ): Pair<MarketingResult?, BelteriaError?>

}
