/*
 * Holds the reply to a user-name change as a serializable record of nullable flags and a subject
 * id, read from and written to JSON through the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * The email flag is also read from the key HasExisitingEmailAddress, while encoding writes only
 * the property name.
 */
@Serializable
data class ChangeUserNameResult(
    val authenticationFailed: Boolean?,
    val hasInvalidUsername: Boolean?,
    val hasExistingName: Boolean?,
    @JsonNames("HasExisitingEmailAddress")
    val hasExistingEmailAddress: Boolean?,
    val invalidCredentials: Boolean?,
    val succeeded: Boolean?,
    val subjectId: String?
) {
    companion object {
        fun fromJson(str: String): ChangeUserNameResult? {
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }
}
