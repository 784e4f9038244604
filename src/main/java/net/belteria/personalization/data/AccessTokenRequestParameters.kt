/*
 * Holds the fields of an access-token request and round-trips them as JSON through the shared
 * jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class AccessTokenRequestParameters(
    val tokenUrl: String,
    val grantType: String,
    val identifier: String,
    val secret: String,
    val redirectUrl: String,
    ) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)

    companion object {
        // Throws a serialization exception when str is not valid JSON or lacks one of the five
        // fields.
        fun fromJson(str: String): AccessTokenRequestParameters {
            return jsonPersonalizationParser.decodeFromString(serializer(), str)
        }
    }
}
