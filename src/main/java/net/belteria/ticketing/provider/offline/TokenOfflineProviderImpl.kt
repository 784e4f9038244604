/*
 * Stores the signed-in session as one JSON string in the app's shared settings and reads it back
 * by decoding that string.
 */
package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.util.MultiplatformSettings

/** Keeps the session as JSON under one settings key. */
class TokenOfflineProviderImpl : TokenOfflineProvider {
    private val loginParametersKey = "LoginParametersKey"
    private val multiplatformSettings = MultiplatformSettings()

    override fun readLoginParameters(): LoginParameters? {
        val raw = multiplatformSettings.getString(loginParametersKey)
        // When nothing is saved, the read value is empty and this gives null without trying to
        // decode.
        if (raw.isEmpty()) return null
        // A stored value that no longer decodes also gives null instead of throwing.
        return runCatching { jsonTicketingParser.decodeFromString(LoginParameters.serializer(), raw) }.getOrNull()
    }

    override fun saveLoginParameters(loginParameters: LoginParameters) {
        multiplatformSettings.setString(
            loginParametersKey,
            jsonTicketingParser.encodeToString(LoginParameters.serializer(), loginParameters)
        )
    }

    /**
     * Decodes the stored value each time, so an unreadable one counts as no session.
     */
    override fun hasLoginParameters(): Boolean = readLoginParameters() != null

    override fun deleteToken() {
        multiplatformSettings.remove(loginParametersKey)
    }
}
