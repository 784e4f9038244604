/*
 * Carries the old and the new password from the app, decoded by fromJson with the personalization
 * parser. Both fields have no default, so a text missing either gives null.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangePasswordData(
    val oldPassword: String,
    val newPassword: String
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): ChangePasswordData? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
