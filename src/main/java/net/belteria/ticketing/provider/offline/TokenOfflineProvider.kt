package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.LoginParameters

/** Keeps the session of the signed-in user on the device. */
interface TokenOfflineProvider {
    /**
     * Null when no session is stored.
     */
    fun readLoginParameters(): LoginParameters?
    fun saveLoginParameters(loginParameters: LoginParameters)
    /**
     * True only when a stored session can be read back.
     */
    fun hasLoginParameters(): Boolean
    fun deleteToken()
}
