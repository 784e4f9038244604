package net.belteria.personalization.util

import kotlinx.serialization.json.Json
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.http.context

/**
 * What the library keeps between calls: the main request parameters (in memory), and the login
 * (tokens and when the access token expires) in the app's shared preferences. Reads the shared
 * context, so it is created after the context is set.
 */
class PersistentManager {
    /**
     * MODE_PRIVATE keeps the file to this app. The file is opened at construction, which is why
     * the shared context must be set first.
     */
    private val preferences = context.ctx.getSharedPreferences("net.belteria.personalization", android.content.Context.MODE_PRIVATE)

    /**
     * Memory only: lost whenever this manager is created anew.
     */
    var mainRequestParameters: MainRequestParameters? = null

    val loginParameters: LoginParameters?
        get() = preferences.getString(LOGIN_PARAMETERS, null)?.let {
            // Stored JSON that no longer decodes reads as no login instead of throwing.
            runCatching { Json.decodeFromString(LoginParameters.serializer(), it) }.getOrNull()
        }

    /**
     * When the stored access token expires; null without a login.
     */
    val accessTokenExpiry: DateTime?
        get() = preferences.getString(ACCESS_TOKEN_EXPIRY, null)?.toDoubleOrNull()?.let { DateTime(it) }

    /**
     * Stores a new login; its access token expires expiresIn seconds from now.
     */
    fun setLogin(parameters: LoginParameters) {
        // Stored as seconds since 1970. E.g. a now of 1000 plus an expiresIn of 3600 gives 4600.
        val expiry = DateTime() + parameters.tokenResultParameters.expiresIn
        preferences.edit()
            .putString(LOGIN_PARAMETERS, parameters.toJson())
            .putString(ACCESS_TOKEN_EXPIRY, expiry.secondsSince1970.toString())
            .apply()
    }

    fun clearLogin() {
        // Removes both keys in one edit, so no expiry is left without a login.
        preferences.edit().remove(LOGIN_PARAMETERS).remove(ACCESS_TOKEN_EXPIRY).apply()
    }

    private companion object {
        const val LOGIN_PARAMETERS = "loginParameters"
        const val ACCESS_TOKEN_EXPIRY = "accessTokenExpiry"
    }
}
