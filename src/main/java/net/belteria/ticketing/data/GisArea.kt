package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** An area to draw on the map, with its GeoJSON coordinates. */
@Serializable
data class GisArea(
    val gisId: String,
    val drawClass: String?,
    val sortKey: Int,
    val center: JsonElement?,
    val niveau: Int,
    val zIndex: Int,
    val name: String,
    val coordinates: JsonElement?,
)

/** The map objects of tariff regions. */
@Serializable
data class GisObjects(
    val areas: List<GisArea>,
)
