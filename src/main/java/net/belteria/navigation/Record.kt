/*
 * Holds a recorded session's tracking events and state changes, decoded from JSON by a non-strict
 * decoder.
 */
package net.belteria.navigation

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Event

@Serializable
data class Record(
    val events: List<Event>,
    val stateChanges: List<StateChange>,
) {
    companion object {
        /**
         * Any decoding failure is caught and returns null instead of throwing.
         */
        fun fromJson(json: String): Record? {
            return runCatching {
                jsonNonstrict.serializersModule
                jsonNonstrict.decodeFromString(serializer(), json)
            }.getOrNull()
        }
    }
}
