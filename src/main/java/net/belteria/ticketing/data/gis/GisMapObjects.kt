/*
 * Decodes a GeoJSON feature collection into features, each pairing display properties with a
 * geometry. Coordinates and center stay raw JsonElement, so any geometry type passes through
 * unparsed.
 */
package net.belteria.ticketing.data.gis

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A GeoJSON feature collection as the GIS server answers it. */
@Serializable
data class GisMapObjects(
    val features: List<Feature> = listOf(),
) {
    @Serializable
    data class Feature(
        val properties: Properties,
        val geometry: Geometry,
    )

    /**
     * Every field has a default, so missing keys decode to empty or zero. Unlike GisArea, name is
     * a list here.
     */
    @Serializable
    data class Properties(
        val gisClass: String? = null,
        val gisId: String = "",
        val drawClass: String? = null,
        val sortKey: Int = 0,
        val center: JsonElement? = null,
        val startNiveau: Int = 0,
        val niveau: Int = 0,
        val zIndex: Int = 0,
        val name: List<String> = listOf(),
    )

    @Serializable
    data class Geometry(
        val type: String? = null,
        val coordinates: JsonElement? = null,
    )
}
