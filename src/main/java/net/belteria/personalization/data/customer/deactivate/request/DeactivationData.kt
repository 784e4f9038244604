/*
 * The app's request to deactivate the customer account, decoded by fromJson. Since the reason may
 * be left out, the empty object {} decodes too.
 */
package net.belteria.personalization.data.customer.deactivate.request

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class DeactivationData(
    val reason: String? = null
) {
    companion object {
        // Returns null on any decoding failure.
        fun fromJson(str: String): DeactivationData? = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
