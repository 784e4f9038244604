/*
 * Whether the user accepted marketing, decoded from the app by fromJson. accepted has no default,
 * so a text without it gives null.
 */
package net.belteria.personalization.data.customer.marketing.request

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class MarketingData(
    val accepted: Boolean
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): MarketingData? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
