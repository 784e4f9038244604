/*
 * Holds one navigation state change and encodes it to JSON with the default Json configuration,
 * using custom serializers for its state and timestamp.
 */
package net.belteria.navigation

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.efa.model.Journey
import net.belteria.navigation.util.StateSerializer

@Serializable
data class StateChange(@Serializable(with = StateSerializer::class) val state : State,val ptIndex : Int, val index : Int, val journey : Journey?, @Required @Serializable(with = ISO8601DateTimeSerializer::class) val datetime : DateTime = DateTime(), @Transient internal val lookUpTable: LookUpTable = LookUpTable.empty, @Transient internal val notBefore : DateTime? = null, @Transient val departureHni : String? = null){

    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }

}
