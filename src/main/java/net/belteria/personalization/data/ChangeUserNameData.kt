/*
 * Carries the new user name with the password, decoded by fromJson. A text missing either field
 * gives null rather than an exception.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangeUserNameData(
    val userName: String,
    val password: String
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): ChangeUserNameData? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
