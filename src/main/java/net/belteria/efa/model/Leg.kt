/*
 * Holds one leg of a trip as a serializable value, where each field has a default, so an absent
 * key decodes to zero, false, an empty list or null.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Each element of coords is read and written through EFACoordSerializer rather than a generated
 * serializer.
 */
@Serializable
data class Leg(
    val duration: Int = 0,
    val distance: Int = 0,
    val isRealtimeControlled: Boolean = false,
    val realtimeStatus: List<RealtimeStatus> = emptyList(),
    val origin: Location? = null,
    val destination: Location? = null,
    val transportation: Transportation? = null,
    val infos: List<Info>? = null,
    val hints: List<Hint>? = null,
    val stopSequence: List<Location>? = null,
    val footPathInfo: List<FootPathInfo>? = null,
    val coords: List<@Serializable(with = EFACoordSerializer::class) EFACoord>? = null,
    val pathDescriptions: List<PathDescription>? = null,
    val interchange: Interchange? = null,
    val toCoordsIndex: Int? = null
) {
    /**
     * Shows only three fields and leaves out the long lists such as coords and stopSequence.
     */
    override fun toString(): String {
        return "Leg(origin=$origin, destination=$destination, transportation=$transportation)"
    }
}
