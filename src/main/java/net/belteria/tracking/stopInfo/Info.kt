package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d

/**
 * A stop area of a GIS tile, with its geometry and the networks it belongs to.
 */
data class Info(
    val globalId: String,
    val id: String,
    val name: String,
    val parentName: String,
    val parentStation: Int,
    val gtfsType: Short,
    val clusterIndex: Short,
    val isEntry: Boolean,
    val coordinate: Coordinate2d,
    val geometry: Geometry,
    val parts: List<Net>,
) {
    /**
     * A network (three-letter code) with the zones of the area there.
     */
    data class Net(
        val name: String,
        val zones: List<Int>,
    )
}
