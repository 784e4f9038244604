/*
 * Wraps a document type number in a serializable record that is converted to and from JSON through
 * jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class CreateSessionData(val documentType: Int) {
    companion object {
        fun fromJson(str: String): CreateSessionData? {
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                // Any Throwable during decoding, such as from malformed JSON, makes fromJson
                // return null instead of propagating.
                null
            }
        }
    }

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }
}
