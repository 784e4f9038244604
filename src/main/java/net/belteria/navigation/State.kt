/*
 * Navigation states, each paired with a short code; StateSerializer controls their serialized
 * form.
 */
package net.belteria.navigation

import kotlinx.serialization.Serializable
import net.belteria.navigation.util.StateSerializer

@Serializable(with = StateSerializer::class)
enum class State(val abbrev: String) {
    Walk("W_"),
    EnterVehicle("EN_V"),
    ExitVehicle("EX_V"),
    DestinationReached("DR"),
}
