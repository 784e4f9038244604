/*
 * Holds one beacon's identity and placement as a serializable record, with coord serialized
 * through Coordinate2dSerializer and ordering taken from uuid, major and minor.
 */
package net.belteria.gisprovider.beacons

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Coordinate2dSerializer

@Serializable
data class Beacon(
    val type: String,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val globalId: String,
    val level: Int,
    val elevation: Int,
    @Serializable(with = Coordinate2dSerializer::class)
    val coord: Coordinate2d
) : Comparable<Beacon> {
    override operator fun compareTo(other: Beacon): Int {
        var tmp = uuid.compareTo(other.uuid)
        // Major breaks uuid ties, then minor; the other fields never affect the result.
        if (tmp == 0) tmp = major - other.major
        if (tmp == 0) tmp = minor - other.minor
        return tmp
    }

    companion object
}
