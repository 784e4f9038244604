/*
 * Each public call runs one PersonalizationManager method inside answer, which launches a
 * coroutine on the IO dispatcher. The outcome becomes a JSON string through JsonConverterHelper,
 * and result.success is posted on the activity's UI thread. Calls that carry a JSON body parse it
 * first; if parsing yields null, they answer with an InvalidData error without reaching the
 * manager. setPersonalizationController and setActivity must run before any call: the manager is
 * lateinit, and with no activity the reply is never sent. clearCache, logout and
 * setMainRequestParameters run synchronously and send no reply.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.interfaces.PersonalizationManager

/**
 * Hands the plugin's calls to the personalization library and answers Dart with the library's
 * result, converted by JsonConverterHelper. Library calls run in the background; answers go out on
 * the activity's UI thread.
 */
class PersonalizationLibConnector {
    /**
     * lateinit, so any call before setPersonalizationController throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var personalizationManager: PersonalizationManager
    /**
     * Replies are posted through this activity, so none go out while it is null.
     */
    private var activity: Activity? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * SupervisorJob keeps one failed call from cancelling the others in flight, and the IO
     * dispatcher keeps the library's work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setPersonalizationController(manager: PersonalizationManager) {
        personalizationManager = manager
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * The JSON is built off the main thread, and only result.success moves to the UI thread, where
     * Flutter expects method channel replies.
     */
    private fun answer(result: Result, block: suspend () -> String) {
        scope.launch {
            val json = block()
            activity?.runOnUiThread { result.success(json) }
        }
    }

    /**
     * Builds the error sent when a Dart JSON body does not parse; for example, name "UserProfile"
     * gives the message "invalid UserProfile".
     */
    private fun invalidData(name: String) =
        PersonalizationError(PersonalizationErrorCodes.InvalidData.code, "invalid $name")

    fun getIdVerificationSessionInfo(sessionId: Long, result: Result) = answer(result) {
        val (info, error) = personalizationManager.getIdVerificationSessionInfo(sessionId)
        JsonConverterHelper.convertIdVerificationSessionInfoResultToJson(info, error)
    }

    fun getIdVerificationSessionInfos(result: Result) = answer(result) {
        val (infos, error) = personalizationManager.getIdVerificationSessionInfos()
        JsonConverterHelper.convertIdVerificationSessionInfosResultToJson(infos, error)
    }

    fun createIdVerificationSession(documentType: Int, result: Result) = answer(result) {
        val (session, error) = personalizationManager.createIdVerificationSession(documentType)
        JsonConverterHelper.convertCreateIdVerificationSessionResultToJson(session, error)
    }

    fun requestUserStatus(result: Result) = answer(result) {
        val (status, error) = personalizationManager.requestUserStatus()
        JsonConverterHelper.convertUserStatusResultToJson(status, error)
    }

    /**
     * The manager returns the code first and the parameters second, but the converter takes them
     * in the reverse order.
     */
    fun getLoginStatus(result: Result) = answer(result) {
        val (code, parameters) = personalizationManager.getLoginStatus()
        JsonConverterHelper.convertLoginStatusToJson(parameters, code)
    }

    fun refreshToken(result: Result) = answer(result) {
        val (parameters, error) = personalizationManager.refreshToken()
        JsonConverterHelper.convertTokenRefreshmentResultToJson(parameters, error)
    }

    fun requestUserProfile(result: Result) = answer(result) {
        val (profile, error) = personalizationManager.requestUserProfile()
        JsonConverterHelper.convertUserProfileResultToJson(profile, error)
    }

    /**
     * Uses the create-profile converter, since refreshProfile also yields an Int and an error.
     */
    fun refreshProfile(result: Result) = answer(result) {
        val (code, error) = personalizationManager.refreshProfile()
        JsonConverterHelper.convertCreateProfileResultToJson(code, error)
    }

    /**
     * Runs on the calling thread and sends no reply.
     */
    fun clearCache() {
        personalizationManager.clearCache()
    }

    fun logout() {
        personalizationManager.logout()
    }

    /**
     * Runs synchronously; nothing is sent back to Dart.
     */
    fun setMainRequestParameters(parameters: MainRequestParameters) {
        personalizationManager.setMainRequestParameters(parameters)
    }

    /**
     * Returns the answer instead of sending it: the plugin sends it.
     */
    fun getMainRequestParameters(result: Result): String? =
        JsonConverterHelper.convertMainRequestParamsToJson(personalizationManager.getMainRequestParameters())

    /**
     * A null from fromJson ends the block early with an InvalidData reply from the same converter,
     * so Dart gets one reply shape either way.
     */
    fun postCustomerDeactivate(json: String, result: Result) = answer(result) {
        val data = DeactivationData.fromJson(json)
            ?: return@answer JsonConverterHelper.convertDeactivationResultToJson(null, invalidData("DeactivationData"))
        val (deactivation, error) = personalizationManager.postCustomerDeactivate(data)
        JsonConverterHelper.convertDeactivationResultToJson(deactivation, error)
    }

    /**
     * Same parse-then-call shape as postCustomerDeactivate, routed to the manager's
     * postConfirmMarketing.
     */
    fun postConfirmMarketing(json: String, result: Result) = answer(result) {
        val data = MarketingData.fromJson(json)
            ?: return@answer JsonConverterHelper.convertMarketingResultToJson(null, invalidData("MarketingData"))
        val (marketing, error) = personalizationManager.postConfirmMarketing(data)
        JsonConverterHelper.convertMarketingResultToJson(marketing, error)
    }

    /**
     * Destructures parameters, status and error in the Triple's order and hands all three to the
     * converter.
     */
    fun login(code: String, codeVerifier: String, result: Result) = answer(result) {
        val (parameters, status, error) = personalizationManager.login(code, codeVerifier)
        JsonConverterHelper.convertLoginResultToJson(parameters, status, error)
    }

    /**
     * A parse failure and a backend failure both reach Dart through
     * convertChangePasswordResultToJson.
     */
    fun changePassword(json: String, result: Result) = answer(result) {
        val data = ChangePasswordData.fromJson(json)
            ?: return@answer JsonConverterHelper.convertChangePasswordResultToJson(null, invalidData("ChangePasswordData"))
        val (changed, error) = personalizationManager.changePassword(data)
        JsonConverterHelper.convertChangePasswordResultToJson(changed, error)
    }

    /**
     * Same parse-then-call shape for user name changes.
     */
    fun changeUserName(json: String, result: Result) = answer(result) {
        val data = ChangeUserNameData.fromJson(json)
            ?: return@answer JsonConverterHelper.convertChangeUserNameResultToJson(null, invalidData("ChangeUserNameData"))
        val (changed, error) = personalizationManager.changeUserName(data)
        JsonConverterHelper.convertChangeUserNameResultToJson(changed, error)
    }

    /**
     * Only an error comes back for this call, so parse failures and backend failures share the
     * convertErrorResultToJson form.
     */
    fun changeSecurityQuestion(json: String, userPropertyId: String, result: Result) = answer(result) {
        val data = ChangeSecurityQuestionParameter.fromJson(json)
            ?: return@answer JsonConverterHelper.convertErrorResultToJson(invalidData("ChangeSecurityQuestionParameter"))
        JsonConverterHelper.convertErrorResultToJson(personalizationManager.changeSecurityQuestion(userPropertyId, data))
    }

    /**
     * The parsed profile and userId go to updateUserProfile; a reply with no error means the
     * update went through.
     */
    fun updateUserProfile(profileJson: String, userId: String, result: Result) = answer(result) {
        val profile = UserProfile.fromJson(profileJson)
            ?: return@answer JsonConverterHelper.convertErrorResultToJson(invalidData("UserProfile"))
        JsonConverterHelper.convertErrorResultToJson(personalizationManager.updateUserProfile(userId, profile))
    }

    /**
     * A missing idToken goes to the registry as an empty one.
     */
    fun postCreateProfile(provider: String, idToken: String?, result: Result) = answer(result) {
        val (status, error) = personalizationManager.postCreateProfile(provider, idToken ?: "")
        JsonConverterHelper.convertCreateProfileResultToJson(status, error)
    }

    /**
     * There is no JSON body here, so no parse step and no InvalidData reply; name and password go
     * to the manager unchanged.
     */
    fun deleteUserProfile(name: String, password: String, result: Result) = answer(result) {
        val (response, error) = personalizationManager.deleteUserProfile(name, password)
        JsonConverterHelper.convertDeleteUserProfileResultToJson(response, error)
    }
}
