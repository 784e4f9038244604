/*
 * Wraps each payment call to HTTP.Payment. Every method logs a trace line tagged PaymentManager
 * and makes one request with the caller's token and MainRequestParameters. It then splits that
 * call's outcome into a Pair of the value from getOrNull and the error from errorOrNull. The class
 * keeps nothing between calls besides its logger. It uses the token as given, with no expiry check
 * or renewal.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PairingKey
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.http.HTTP

/**
 * The user's payment data at the personalization backend.
 */
class PaymentManager { private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * Returns the list of pairing keys as the backend gives it; no filtering happens here.
     */
    suspend fun requestPairingKeys(token: String, mainRequestParameters: MainRequestParameters): Pair<List<PairingKey>?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestPairingKeys" }
        val result = HTTP.Payment.pairingKeys(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Looks up the agreement for the given pairingId, which is passed through unchecked.
     */
    suspend fun requestPaymentAgreement(token: String, pairingId: String, mainRequestParameters: MainRequestParameters): Pair<PaymentAgreement?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestPaymentAgreement" }
        val result = HTTP.Payment.getPaymentAgreement(mainRequestParameters, token, pairingId)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Returns the backend's list of user payment providers as given.
     */
    suspend fun requestUserPaymentProvider(token: String, mainRequestParameters: MainRequestParameters): Pair<List<UserPaymentProvider>?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestUserPaymentProvider" }
        val result = HTTP.Payment.userPaymentProviders(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Fetches the user's active payment data.
     */
    suspend fun requestActivePaymentData(token: String, mainRequestParameters: MainRequestParameters): Pair<PaymentData?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestActivePaymentData" }
        val result = HTTP.Payment.getPaymentData(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Starts a payment update at the provider that providerName names and returns the backend's
     * PaymentUpdateResponse.
     */
    suspend fun requestUserPaymentUpdate(token: String, providerName: String, mainRequestParameters: MainRequestParameters): Pair<PaymentUpdateResponse?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestUserPaymentUpdate" }
        val result = HTTP.Payment.updatePaymentData(mainRequestParameters, token, providerName)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Confirms a provider update for the given userId; like the other methods, it sends one
     * request and does not retry.
     */
    suspend fun requestUserPaymentUpdateConfirm(
        token: String,
        providerName: String,
        userId: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> {
        logger.trace("PaymentManager") { "requestUserPaymentUpdateConfirm" }
        val result = HTTP.Payment.confirmPaymentProvider(mainRequestParameters, token, providerName, userId)
        return Pair(result.getOrNull(), result.errorOrNull())
    }
}
