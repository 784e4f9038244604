package net.belteria.gisprovider.stops

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d

/**
 * Representation of a stop.
 *
 * @property isTransferStation If the stop is a transfer station.
 * @property coord Geographic coordinates of the stop.
 * @property nets Networks the stop belongs to.
 * @property areas Areas of the stop.
 * @property boundingBox Bounding box of the stop.
 */
data class Stop(
    val id: String,
    val name: String,
    val omc: Int,
    val isTransferStation: Boolean,
    val coord: Coordinate2d,
    val nets: List<Net>,
    val areas: List<Area>,
    internal val boundingBox: BoundingBox,
) {
    /**
     * A network the stop belongs to, with the zone numbers it covers there.
     */
    data class Net(
        val name: String,
        val zones: List<Int>,
    )
}
