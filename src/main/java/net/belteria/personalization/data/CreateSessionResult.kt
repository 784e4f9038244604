/*
 * Holds an id and session URL and round-trips them through the shared personalization JSON parser,
 * with decoding failures turning into null.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class CreateSessionResult(
    val id: String,
    val sessionUrl: String
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)

    companion object {
        // Catching Throwable means malformed JSON or missing fields return null rather than
        // throwing, so callers must null-check.
        fun fromJson(str: String): CreateSessionResult? = try {
            jsonPersonalizationParser.decodeFromString(serializer(), str)
        } catch (ex: Throwable) {
            null
        }
    }
}
