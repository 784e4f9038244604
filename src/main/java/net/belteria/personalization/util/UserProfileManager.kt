/*
 * Sends the library's user-profile requests to HTTP.Profile, one request per method with the
 * caller's token and MainRequestParameters. Methods that fetch data answer with a Pair built from
 * one result: the value from getOrNull and the error from errorOrNull. updateUserProfile and
 * changeSecurityQuestion return only the error, so null is their success signal. The class holds
 * nothing but its logger, and no method checks or renews the token.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.CreateSessionData
import net.belteria.personalization.data.CreateSessionResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.IdVerificationSessionInfo
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.http.HTTP

/**
 * The user's status, profile, credentials and ID verification sessions at the backend.
 */
class UserProfileManager { private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * Fetches the UserStatus of the user the token belongs to.
     */
    suspend fun requestUserStatus(token: String, mainRequestParameters: MainRequestParameters): Pair<UserStatus?, BelteriaError?> {
        logger.trace("UserProfileManager") { "requestUserStatus" }
        val result = HTTP.Profile.userStatus(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Fetches the full UserProfile; updateUserProfile takes an object of this type as its body.
     */
    suspend fun requestUserProfile(token: String, mainRequestParameters: MainRequestParameters): Pair<UserProfile?, BelteriaError?> {
        logger.trace("UserProfileManager") { "requestUserProfile" }
        val result = HTTP.Profile.userProfile(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Asks the backend to refresh the profile; the Int is passed on uninterpreted, and the plugin
     * converts it with the create-profile converter.
     */
    suspend fun refreshProfile(token: String, mainRequestParameters: MainRequestParameters): Pair<Int?, BelteriaError?> {
        logger.trace("UserProfileManager") { "refreshProfile" }
        val result = HTTP.Profile.refreshProfile(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Sends the whole profile for the given id; anything the call yields besides the error is
     * dropped.
     */
    suspend fun updateUserProfile(token: String, id: String, userProfile: UserProfile, mainRequestParameters: MainRequestParameters): BelteriaError? {
        logger.trace("UserProfileManager") { "updateUserProfile" }
        return HTTP.Profile.updateUserProfile(mainRequestParameters, token, id, userProfile).errorOrNull()
    }

    /**
     * Changes the security question of the property that userPropertyId names; like
     * updateUserProfile, only the error comes back.
     */
    suspend fun changeSecurityQuestion(
        token: String,
        userPropertyId: String,
        changeSecurityQuestionParameter: ChangeSecurityQuestionParameter,
        mainRequestParameters: MainRequestParameters
    ): BelteriaError? {
        logger.trace("UserProfileManager") { "changeSecurityQuestion" }
        return HTTP.Profile.changeSecurityQuestion(mainRequestParameters, token, userPropertyId, changeSecurityQuestionParameter).errorOrNull()
    }

    /**
     * Sends ChangePasswordData as given; its fields are not checked here.
     */
    suspend fun changePassword(token: String, changePasswordData: ChangePasswordData, mainRequestParameters: MainRequestParameters): Pair<ChangePasswordDataResult?, BelteriaError?> {
        logger.trace("UserProfileManager") { "changePassword" }
        val result = HTTP.Profile.changePassword(mainRequestParameters, token, changePasswordData)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Sends ChangeUserNameData as given and returns the backend's ChangeUserNameResult.
     */
    suspend fun changeUserName(token: String, changeUserNameData: ChangeUserNameData, mainRequestParameters: MainRequestParameters): Pair<ChangeUserNameResult?, BelteriaError?> {
        logger.trace("UserProfileManager") { "changeUserName" }
        val result = HTTP.Profile.changeUserName(mainRequestParameters, token, changeUserNameData)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Passes name and password to the delete request. Nothing is cleared locally, so a stored
     * login stays until logout.
     */
    suspend fun deleteUserProfile(token: String, name: String, password: String, mainRequestParameters: MainRequestParameters): Pair<DeleteUserProfileResponse?, BelteriaError?> {
        logger.trace("UserProfileManager") { "deleteUserProfile" }
        val result = HTTP.Profile.deleteUserProfile(mainRequestParameters, token, name, password)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Wraps the raw documentType in CreateSessionData, the only request body this class builds
     * itself.
     */
    suspend fun createIdVerificationSession(token: String, documentType: Int, mainRequestParameters: MainRequestParameters): Pair<CreateSessionResult?, BelteriaError?> {
        logger.trace("UserProfileManager") { "createIdVerificationSession" }
        val result = HTTP.Profile.createIdVerificationSession(mainRequestParameters, token, CreateSessionData(documentType))
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Looks up one verification session by its numeric id.
     */
    suspend fun getIdVerificationSessionInfo(token: String, sessionId: Long, mainRequestParameters: MainRequestParameters): Pair<IdVerificationSessionInfo?, BelteriaError?> {
        logger.trace("UserProfileManager") { "getIdVerificationSessionInfo" }
        val result = HTTP.Profile.idVerificationSessionInfo(mainRequestParameters, token, sessionId)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    /**
     * Lists all verification sessions of the user.
     */
    suspend fun getIdVerificationSessionInfos(token: String, mainRequestParameters: MainRequestParameters): Pair<List<IdVerificationSessionInfo>?, BelteriaError?> {
        logger.trace("UserProfileManager") { "getIdVerificationSessionInfos" }
        val result = HTTP.Profile.idVerificationSessionInfos(mainRequestParameters, token)
        return Pair(result.getOrNull(), result.errorOrNull())
    }
}
