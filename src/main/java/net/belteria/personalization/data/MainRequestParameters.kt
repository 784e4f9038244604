/*
 * Holds the main request settings (base URL, client, optional profile-creation URL and
 * access-token parameters) and converts them to and from JSON through the shared
 * jsonPersonalizationParser, so both directions use one configuration.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class MainRequestParameters(
    val baseUrl: String,
    val client: String,
    val createProfileUrl: String? = null,
    val accessTokenRequestParameters: AccessTokenRequestParameters
) {
    companion object {
        // Returns null if the string cannot be parsed.
        fun fromJson(str: String): MainRequestParameters? {
            return try {
                // Catching Throwable means any error raised while decoding, not only malformed
                // text, yields null.
                jsonPersonalizationParser.decodeFromString<MainRequestParameters>(str)
            } catch (t: Throwable) {
                null
            }
        }
    }

    fun toJson() = jsonPersonalizationParser.encodeToString(this)
}
