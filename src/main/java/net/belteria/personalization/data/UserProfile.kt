/*
 * The user's profile as it passes between app and server. Every field has a null default, so
 * fromJson gives null for malformed text or a field of the wrong type, not for missing fields.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class UserProfile(
    val id: String? = null,
    val userName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val birthDate: String? = null
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): UserProfile? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
