/*
 * Carries a new security question and its answer, decoded by fromJson with the personalization
 * parser. Question and answer must be present, while the password may be left out.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangeSecurityQuestionParameter(
    val question: String,
    val answer: String,
    val password: String? = null
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): ChangeSecurityQuestionParameter? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
