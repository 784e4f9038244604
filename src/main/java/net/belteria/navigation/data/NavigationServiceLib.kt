/*
 * Wraps a Connectible.Service in a serializable record for JSON output.
 */
package net.belteria.navigation.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonCommonParser
import net.belteria.tracking.Connectible

@Serializable
data class NavigationServiceLib(val service: Connectible.Service) {
    /**
     * Encodes with the shared jsonCommonParser, whose configuration shapes the output.
     */
    fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }
}
