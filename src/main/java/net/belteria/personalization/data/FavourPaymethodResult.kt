/*
 * Holds a success flag and round-trips it through JSON with the shared personalization parser;
 * malformed input decodes to null instead of throwing.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class FavourPaymethodResult(
    val success: Boolean
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
    companion object {
        fun fromJson(str: String) = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
