/*
 * Implements the personalization interface by handing each call to a manager or a repository. The
 * main request parameters live in the persistent manager, and setMainRequestParameters must run
 * before any call that needs them; otherwise that call answers the MissingMainRequestParameters
 * error, code 4. Most calls go through authorized, which reads those parameters, asks the token
 * manager for an access token and only then runs the delegate. login and refreshToken read the
 * parameters themselves, and getLoginStatus and logout need neither parameters nor token. Results
 * travel as a value with an error, and the value is null whenever an error stops the call early.
 */
package net.belteria.personalization.implementations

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
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.TokenResultParameters
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.interfaces.PersonalizationManager
import net.belteria.personalization.repository.DefaultCustomerRepository
import net.belteria.personalization.repository.DefaultRegistryRepository
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager

/**
 * The personalization layer: every backend call takes the stored main request parameters and the
 * login's access token, renewed first when it has expired.
 */
class PersonalizationManagerImpl(
    private val authenticationManager: LoginManager,
    private val userPreferenceManager: PersistentManager,
    private val tokenRefreshmentManager: TokenRefreshmentManager,
    private val paymentManager: PaymentManager,
    private val userProfileManager: UserProfileManager,
    private val bookingOnDemandTripsManager: BookingOnDemandTripsManager,
    private val customerRepository: DefaultCustomerRepository,
    private val registryRepository: DefaultRegistryRepository
) : PersonalizationManager {

    /**
     * A getter, so each use builds a new error object rather than sharing one instance.
     */
    private val missingMainRequestParameters
        get() = PersonalizationError(PersonalizationErrorCodes.MissingMainRequestParameters.code, "main request parameters not set")

    /**
     * Runs [block] with the main request parameters and a valid access token, or answers the error
     * that stands in the way.
     */
    private suspend fun <T> authorized(
        block: suspend (token: String, mainRequestParameters: MainRequestParameters) -> Pair<T?, BelteriaError?>
    ): Pair<T?, BelteriaError?> {
        // Checked first: without parameters, no token is requested at all.
        val mainRequestParameters = getMainRequestParameters() ?: return Pair(null, missingMainRequestParameters)
        // The token manager decides whether the stored token still serves or must be renewed; its
        // error is passed on unchanged.
        val (token, error) = tokenRefreshmentManager.accessToken(mainRequestParameters)
        // A null token cuts the call short, so the delegate never runs and the result is (null,
        // error). The error is null too if the token manager gave neither a token nor an error.
        return if (token == null) Pair(null, error) else block(token, mainRequestParameters)
    }

    /**
     * Writes through to the persistent manager; every later call reads from there, not from a
     * field here.
     */
    override fun setMainRequestParameters(parameter: MainRequestParameters) {
        userPreferenceManager.mainRequestParameters = parameter
    }

    override fun getMainRequestParameters(): MainRequestParameters? = userPreferenceManager.mainRequestParameters

    override suspend fun login(code: String, codeVerifier: String): Triple<LoginParameters, Int?, BelteriaError?> {
        // The Triple's first value cannot be null, so a placeholder login is returned instead. It
        // has empty token texts and an expiry of 0, together with the LOGGED_OUT status and the
        // missing-parameters error.
        val mainRequestParameters = getMainRequestParameters()
            ?: return Triple(LoginParameters("", TokenResultParameters("", "", 0)), LoginManager.LOGGED_OUT, missingMainRequestParameters)
        // Login does not go through authorized, since no access token is needed to obtain one.
        return authenticationManager.login(code, codeVerifier, mainRequestParameters)
    }

    override suspend fun refreshToken(): Pair<LoginParameters?, BelteriaError?> {
        // Refreshing goes to the token manager directly, without first asking it for an access
        // token through authorized.
        val mainRequestParameters = getMainRequestParameters() ?: return Pair(null, missingMainRequestParameters)
        return tokenRefreshmentManager.refreshToken(mainRequestParameters)
    }

    /**
     * Like most calls below, this is a one-line delegate: the token and parameters from authorized
     * are passed on, and the manager's pair becomes the result unchanged.
     */
    override suspend fun refreshProfile(): Pair<Int?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.refreshProfile(token, mrp) }

    /**
     * The provider and the id token are packed into the registry's request body here, not by the
     * caller.
     */
    override suspend fun postCreateProfile(provider: String, idToken: String): Pair<Int?, BelteriaError?> =
        authorized { token, mrp -> registryRepository.postCreateProfile(token, CreateProfileRequestData(provider, idToken), mrp) }

    override suspend fun requestUserStatus(): Pair<UserStatus?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.requestUserStatus(token, mrp) }

    /**
     * Payment calls go to the payment manager, and each one asks the token manager again through
     * authorized.
     */
    override suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestPairingKeys(token, mrp) }

    override suspend fun requestPaymentAgreement(pairingId: String): Pair<PaymentAgreement?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestPaymentAgreement(token, pairingId, mrp) }

    override suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestUserPaymentProvider(token, mrp) }

    /**
     * Needs neither parameters nor token; it answers whatever the login manager holds.
     */
    override fun getLoginStatus(): Pair<Int, LoginParameters?> = authenticationManager.getLoginStatus()

    override fun logout() = authenticationManager.logout()

    override suspend fun createIdVerificationSession(documentType: Int): Pair<CreateSessionResult?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.createIdVerificationSession(token, documentType, mrp) }

    override suspend fun requestUserProfile(): Pair<UserProfile?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.requestUserProfile(token, mrp) }

    /**
     * The delegate returns only an error, so it is wrapped as (null, error) with type Unit, and
     * .second unwraps it. The caller gets null on success, or the first error from the parameters,
     * the token or the update.
     */
    override suspend fun updateUserProfile(id: String, userProfile: UserProfile): BelteriaError? =
        authorized<Unit> { token, mrp -> Pair(null, userProfileManager.updateUserProfile(token, id, userProfile, mrp)) }.second

    override suspend fun requestUserPaymentUpdate(providerName: String): Pair<PaymentUpdateResponse?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestUserPaymentUpdate(token, providerName, mrp) }

    override suspend fun requestUserPaymentUpdateConfirm(providerName: String, userId: String): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestUserPaymentUpdateConfirm(token, providerName, userId, mrp) }

    /**
     * Same wrapping as updateUserProfile: only the error is kept.
     */
    override suspend fun changeSecurityQuestion(userPropertyId: String, changeSecurityQuestionParameter: ChangeSecurityQuestionParameter): BelteriaError? =
        authorized<Unit> { token, mrp ->
            Pair(null, userProfileManager.changeSecurityQuestion(token, userPropertyId, changeSecurityQuestionParameter, mrp))
        }.second

    override suspend fun changePassword(changePasswordData: ChangePasswordData): Pair<ChangePasswordDataResult?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.changePassword(token, changePasswordData, mrp) }

    override suspend fun changeUserName(changeUserNameData: ChangeUserNameData): Pair<ChangeUserNameResult?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.changeUserName(token, changeUserNameData, mrp) }

    override suspend fun requestActivePaymentData(): Pair<PaymentData?, BelteriaError?> =
        authorized { token, mrp -> paymentManager.requestActivePaymentData(token, mrp) }

    override suspend fun getIdVerificationSessionInfo(sessionId: Long): Pair<IdVerificationSessionInfo?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.getIdVerificationSessionInfo(token, sessionId, mrp) }

    override suspend fun getIdVerificationSessionInfos(): Pair<List<IdVerificationSessionInfo>?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.getIdVerificationSessionInfos(token, mrp) }

    /**
     * The name and password are handed on unchecked; the profile manager and the server judge
     * them.
     */
    override suspend fun deleteUserProfile(name: String, password: String): Pair<DeleteUserProfileResponse?, BelteriaError?> =
        authorized { token, mrp -> userProfileManager.deleteUserProfile(token, name, password, mrp) }

    /**
     * Customer calls go straight to the repository rather than to a manager, with the same token
     * and parameters.
     */
    override suspend fun getCustomerPaymentInfos(): Pair<AllPaymentInfoResult?, BelteriaError?> =
        authorized { token, mrp -> customerRepository.getCustomerPaymentInfos(token, mrp) }

    /**
     * minDateTime is handed on as text; this layer neither parses nor checks it.
     */
    override suspend fun requestBookingOnDemandTrips(minDateTime: String): Pair<List<BookingOnDemandTrip>?, BelteriaError?> =
        authorized { token, mrp -> bookingOnDemandTripsManager.requestBookingOnDemandTrips(token, minDateTime, mrp) }

    override suspend fun addBookingOnDemandTrip(bookingOnDemandTrip: BookingOnDemandTrip): Pair<BookingOnDemandTrip?, BelteriaError?> =
        authorized { token, mrp -> bookingOnDemandTripsManager.addBookingOnDemandTrip(token, bookingOnDemandTrip, mrp) }

    /**
     * A null Boolean means an error stopped the call, or the trips manager answered none.
     */
    override suspend fun deleteBookingOnDemandTrip(bookingId: String): Pair<Boolean?, BelteriaError?> =
        authorized { token, mrp -> bookingOnDemandTripsManager.deleteBookingOnDemandTrip(token, bookingId, mrp) }

    override suspend fun postCustomerFavourPaymethod(favourPaymethodData: FavourPaymethodData): Pair<FavourPaymethodResult?, BelteriaError?> =
        authorized { token, mrp -> customerRepository.postCustomerFavourPaymethod(token, favourPaymethodData, mrp) }

    override suspend fun postCustomerDeactivate(deactivationData: DeactivationData): Pair<DeactivationResult?, BelteriaError?> =
        authorized { token, mrp -> customerRepository.postCustomerDeactivate(token, deactivationData, mrp) }

    /**
     * Delegates to the repository's postCustomerConfirmMarketing.
     */
    override suspend fun postConfirmMarketing(marketingData: MarketingData): Pair<MarketingResult?, BelteriaError?> =
        authorized { token, mrp -> customerRepository.postCustomerConfirmMarketing(token, marketingData, mrp) }
}
