/*
 * Declares the personalization layer's operations: sign-in and token refresh, profile and account
 * changes, payment data, ID verification sessions, booking-on-demand trips and customer actions.
 * Calls that may need a network round trip are suspend functions returning a result paired with a
 * BelteriaError. The request-parameter accessors, getLoginStatus, logout and clearCache are plain
 * calls. clearCache is the only member with a body, so everything else is left to the implementing
 * class.
 */
package net.belteria.personalization.interfaces

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.CreateSessionResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.IdVerificationSessionInfo
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PairingKey
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.util.Cache

/**
 * Contract of the personalization layer. Most calls return a value paired with a BelteriaError;
 * callers should check the error slot rather than relying on the value being non-null alone.
 */
interface PersonalizationManager {

    /**
     * Takes non-null MainRequestParameters, but the getter below is declared nullable, so callers
     * of it must handle a null result.
     */
    fun setMainRequestParameters(parameter: MainRequestParameters)

    fun getMainRequestParameters(): MainRequestParameters?

    suspend fun login(
        code: String,
        codeVerifier: String = ""
    ): Triple<LoginParameters, Int?, BelteriaError?>

    /**
     * Unlike login, both the parameters and the error are nullable here, so a failed refresh can
     * return no LoginParameters at all.
     */
    suspend fun refreshToken(): Pair<LoginParameters?, BelteriaError?>

    suspend fun refreshProfile(): Pair<Int?, BelteriaError?>

    /**
     * Sends a provider name with an ID token and returns the same Pair<Int?, BelteriaError?> shape
     * as RegistryNetworkProvider.postCreateProfile.
     */
    suspend fun postCreateProfile(
        provider: String,
        idToken: String
    ): Pair<Int?, BelteriaError?>

    suspend fun requestUserStatus(): Pair<UserStatus?, BelteriaError?>

    suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?>

    suspend fun requestPaymentAgreement(pairingId: String): Pair<PaymentAgreement?, BelteriaError?>

    suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?>

    /**
     * Not a suspend function, so it answers without awaiting, and the Int is non-null even when
     * LoginParameters is null.
     */
    fun getLoginStatus(): Pair<Int, LoginParameters?>

    /**
     * Returns nothing, so a logout gives callers no error to check.
     */
    fun logout()

    suspend fun createIdVerificationSession(
        documentType: Int
    ): Pair<CreateSessionResult?, BelteriaError?>

    suspend fun requestUserProfile(): Pair<UserProfile?, BelteriaError?>

    /**
     * Returns only the error slot, so success shows only as a null error, and the updated profile
     * is not handed back.
     */
    suspend fun updateUserProfile(
        id: String,
        userProfile: UserProfile
    ): BelteriaError?

    suspend fun requestUserPaymentUpdate(
        providerName: String
    ): Pair<PaymentUpdateResponse?, BelteriaError?>

    suspend fun requestUserPaymentUpdateConfirm(
        providerName: String,
        userId: String
    ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?>

    /**
     * Like updateUserProfile, this reports only an optional error and no result value.
     */
    suspend fun changeSecurityQuestion(
        userPropertyId: String,
        changeSecurityQuestionParameter: ChangeSecurityQuestionParameter
    ): BelteriaError?

    suspend fun changePassword(
        changePasswordData: ChangePasswordData
    ): Pair<ChangePasswordDataResult?, BelteriaError?>

    suspend fun changeUserName(
        changeUserNameData: ChangeUserNameData
    ): Pair<ChangeUserNameResult?, BelteriaError?>

    suspend fun requestActivePaymentData(): Pair<PaymentData?, BelteriaError?>

    /**
     * Looks up one session by a Long id, while getIdVerificationSessionInfos below returns a list
     * and takes no id.
     */
    suspend fun getIdVerificationSessionInfo(
        sessionId: Long
    ): Pair<IdVerificationSessionInfo?, BelteriaError?>

    suspend fun getIdVerificationSessionInfos(): Pair<List<IdVerificationSessionInfo>?, BelteriaError?>

    suspend fun deleteUserProfile(
        name: String,
        password: String
    ): Pair<DeleteUserProfileResponse?, BelteriaError?>

    suspend fun getCustomerPaymentInfos(): Pair<AllPaymentInfoResult?, BelteriaError?>


    /**
     * minDateTime is a plain String, so its format is left to the caller to match what the
     * implementation expects.
     */
    suspend fun requestBookingOnDemandTrips(
        minDateTime: String
    ): Pair<List<BookingOnDemandTrip>?, BelteriaError?>

    suspend fun addBookingOnDemandTrip(
        bookingOnDemandTrip: BookingOnDemandTrip
    ): Pair<BookingOnDemandTrip?, BelteriaError?>

    /**
     * The Boolean is itself nullable, so callers must handle true, false and null.
     */
    suspend fun deleteBookingOnDemandTrip(
        bookingId: String
    ): Pair<Boolean?, BelteriaError?>

    suspend fun postCustomerFavourPaymethod(
        favourPaymethodData: FavourPaymethodData
    ): Pair<FavourPaymethodResult?, BelteriaError?>

    suspend fun postCustomerDeactivate(
        deactivationData: DeactivationData
    ): Pair<DeactivationResult?, BelteriaError?>

    suspend fun postConfirmMarketing(
        marketingData: MarketingData
    ): Pair<MarketingResult?, BelteriaError?>

    /**
     * Default body calls Cache.clear() on Cache rather than on per-instance state, so every
     * implementation that keeps this default clears that same Cache.
     */
    fun clearCache() {
        Cache.clear()
    }

}
