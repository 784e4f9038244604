/*
 * Keeps the stored login usable. refreshToken trades the stored refresh token for new tokens
 * through HTTP.Authentication and writes them back with PersistentManager.setLogin. accessToken
 * returns the stored token while it is valid and otherwise goes through refreshToken. Only a
 * successful refresh changes storage.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.http.HTTP

/**
 * Renews the stored login with its refresh token, and hands out a valid access token.
 */
class TokenRefreshmentManager(private val persistentManager: PersistentManager) {
    private val logger: Logger = Logging.logger("PersonalizationLib")

    suspend fun refreshToken(mainRequestParameters: MainRequestParameters): Pair<LoginParameters?, BelteriaError?> {
        logger.trace("TokenRefreshmentManager") { "refreshToken" }
        val current = persistentManager.loginParameters
        // A missing login, or a login without a refresh token, yields NotLoggedIn before any
        // request is made.
        val refreshToken = current?.tokenResultParameters?.refreshToken
            ?: return Pair(null, PersonalizationError(PersonalizationErrorCodes.NotLoggedIn.code, "not logged in"))
        val result = HTTP.Authentication.refreshToken(mainRequestParameters.accessTokenRequestParameters, refreshToken)
        // On a failed refresh, the stored login and expiry stay as they were.
        val tokens = result.getOrNull() ?: return Pair(null, result.error())
        // A server that keeps the refresh token may leave it out of its answer.
        val parameters = LoginParameters(current.clientId, tokens.copy(refreshToken = tokens.refreshToken ?: refreshToken))
        // setLogin also resets the expiry to now plus the new expiresIn; for example, 3600 gives
        // one hour from this call.
        persistentManager.setLogin(parameters)
        return Pair(parameters, null)
    }

    /**
     * The stored access token, renewed first when it has expired.
     */
    suspend fun accessToken(mainRequestParameters: MainRequestParameters): Pair<String?, BelteriaError?> {
        val current = persistentManager.loginParameters
            ?: return Pair(null, PersonalizationError(PersonalizationErrorCodes.NotLoggedIn.code, "not logged in"))
        val expiry = persistentManager.accessTokenExpiry
        // The comparison is strict, so an expiry equal to now, or none stored, triggers a refresh.
        if (expiry != null && expiry > DateTime()) {
            return Pair(current.tokenResultParameters.accessToken, null)
        }
        val (parameters, error) = refreshToken(mainRequestParameters)
        // If the refresh fails, the token is null and the refresh error is passed on.
        return Pair(parameters?.tokenResultParameters?.accessToken, error)
    }
}
