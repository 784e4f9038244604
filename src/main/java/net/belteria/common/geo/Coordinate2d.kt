package net.belteria.common.geo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot

/** A point on the plane; as a Mercator position (see [Coordinate.toMRCV]) x and y are metres. */
data class Coordinate2d(val x: Double, val y: Double) {
    operator fun plus(other: Coordinate2d) = Coordinate2d(x + other.x, y + other.y)
    operator fun minus(other: Coordinate2d) = Coordinate2d(x - other.x, y - other.y)
    infix fun dot(other: Coordinate2d) = x * other.x + y * other.y

    /** The straight distance on the plane. */
    fun distance(other: Coordinate2d) = hypot(x - other.x, y - other.y)

    /** The distance in metres between two Mercator positions, corrected by the projection's scale at their latitude. */
    fun mrcvDistance(other: Coordinate2d): Double {
        // This inverts the Mercator y of the midpoint to get its latitude in radians. Mercator
        // stretches by 1/cos(latitude), so the plane distance is scaled back by cos: at 60
        // degrees, 200 plane metres are 100 metres.
        val latitude = 2 * atan(exp((y + other.y) / 2 / EARTH_RADIUS)) - PI / 2
        return distance(other) * cos(latitude)
    }

    /** The WGS84 position of a Mercator position ([Coordinate.toMRCV] undone). */
    fun toWGS84() = Coordinate(Math.toDegrees(2 * atan(exp(y / EARTH_RADIUS)) - PI / 2), Math.toDegrees(x / EARTH_RADIUS))

    companion object {
        val zero = Coordinate2d(0.0, 0.0)
    }
}

/**
 * Lets a scalar scale a point, as in `t * ab`.
 */
operator fun Double.times(point: Coordinate2d) = Coordinate2d(this * point.x, this * point.y)

/** A point as the JSON array `[x, y]`. */
object Coordinate2dSerializer : DoublePairSerializer<Coordinate2d>({ doubleArrayOf(it.x, it.y) }, ::Coordinate2d)
