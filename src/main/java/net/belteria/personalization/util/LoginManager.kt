/*
 * Exchanges an authorization code and its code verifier for tokens through HTTP.Authentication,
 * persists them through PersistentManager, and reports status as one of the three companion codes.
 * getLoginStatus makes no network call. It judges only the stored login and the expiry that
 * setLogin wrote from expiresIn.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.TokenResultParameters
import net.belteria.personalization.http.HTTP

/**
 * Signs in with the sign-in server (authorization code for tokens), and tells the login status
 * from the stored login.
 */
class LoginManager(private val persistentManager: PersistentManager, sessionStart: DateTime) {
    private val logger: Logger = Logging.logger("PersonalizationLib")

    init {
        logger.debug("LoginManager") { "session started $sessionStart" }
    }

    /**
     * On failure the LoginParameters hold the client id and empty tokens.
     */
    suspend fun login(
        code: String,
        codeVerifier: String,
        mainRequestParameters: MainRequestParameters
    ): Triple<LoginParameters, Int?, BelteriaError?> {
        logger.trace("LoginManager") { "login" }
        val tokenRequest = mainRequestParameters.accessTokenRequestParameters
        val result = HTTP.Authentication.accessToken(tokenRequest, code, codeVerifier)
        result.getOrNull()?.let {
            val parameters = LoginParameters(tokenRequest.identifier, it)
            persistentManager.setLogin(parameters)
            // The login is stored before returning, so getLoginStatus and TokenRefreshmentManager
            // see it at once.
            return Triple(parameters, LOGGED_IN, null)
        }
        // Nothing is persisted on failure, so any earlier stored login stays in place.
        return Triple(LoginParameters(tokenRequest.identifier, TokenResultParameters("", "", 0)), LOGGED_OUT, result.error())
    }

    fun getLoginStatus(): Pair<Int, LoginParameters?> {
        // No stored login, or one that fails to decode, means LOGGED_OUT with no parameters.
        val parameters = persistentManager.loginParameters ?: return Pair(LOGGED_OUT, null)
        val expiry = persistentManager.accessTokenExpiry
        // The test is strict, so an expiry equal to now counts as expired. A login with no
        // readable expiry also reads TOKEN_EXPIRED, not LOGGED_OUT.
        return Pair(if (expiry != null && expiry > DateTime()) LOGGED_IN else TOKEN_EXPIRED, parameters)
    }

    fun logout() {
        logger.trace("LoginManager") { "logout" }
        // Removes tokens and expiry together; no server call is made.
        persistentManager.clearLogin()
    }

    companion object {
        const val LOGGED_OUT = 0
        const val LOGGED_IN = 1
        const val TOKEN_EXPIRED = 2
    }
}
