package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * One trip of a trip request: its legs in travel order.
 */
@Serializable
data class Journey(
    val legs: List<Leg>? = null,
) {
    /**
     * Empty, so that extensions such as Journey.fromJson can be called on the type.
     */
    companion object
}
