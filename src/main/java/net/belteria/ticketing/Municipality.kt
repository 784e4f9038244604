package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class Municipality(
    val id: String,
    val name: String?,
)
