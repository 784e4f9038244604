package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/** The traveller that a passenger-info option names. */
@Serializable
data class Passenger(
    val firstName: String? = null,
    val lastName: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val birthDate: DateTime? = null,
    val gender: Gender? = null,
)
