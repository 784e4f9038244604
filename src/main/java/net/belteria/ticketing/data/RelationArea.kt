package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A tariff area (zone) by its id, with its name where known. */
@Serializable
data class RelationArea(
    val id: String,
    val name: String? = null,
)
