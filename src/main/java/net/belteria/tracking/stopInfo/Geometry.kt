/*
 * Sorts a list of coordinates into an empty shape, a point, a line or a closed area. Each kind
 * gives a distance to a coordinate and a center. The parser builds every stop's shape through
 * fromCoords, so the point count and whether the ring closes decide the subclass.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon

sealed class Geometry {
    companion object {
        /**
         * The subclass depends on count and closure. Zero coordinates give None and one gives
         * Point. A list whose first and last entries are equal (A, B, C, A) gives Area, and any
         * other list (A, B, C) gives Line.
         */
        fun fromCoords(coords: List<Coordinate2d>): Geometry = when {
            coords.isEmpty()           -> None
            coords.size == 1           -> Point(coords)
            coords.first() == coords.last() -> Area(coords)
            else                       -> Line(coords)
        }
    }

    abstract fun distance(coord: Coordinate2d): Double
    abstract fun center(): Coordinate2d

    object None : Geometry() {
        override fun center(): Coordinate2d {
            return Coordinate2d.zero
        }

        override fun distance(coord: Coordinate2d): Double {
            return Double.MAX_VALUE
        }
    }

    data class Point(val coord: Coordinate2d): Geometry() {
        constructor(coords: List<Coordinate2d>) : this(coords[0])

        override fun distance(coord: Coordinate2d) = this.coord.mrcvDistance(coord)
        override fun center(): Coordinate2d = this.coord
    }

    data class Line(val line: net.belteria.common.geo.Line): Geometry() {
        constructor(coords: List<Coordinate2d>) : this(net.belteria.common.geo.Line(coords))

        override fun distance(coord: Coordinate2d) = line.mrcvDistance(coord)

        override fun center(): Coordinate2d {
            // middle coordinate of the line
            val i = line.coords.size / 2
            // Five coordinates pick index 2, and four also pick index 2, the later of the two
            // middle ones.
            return line.coords[i]
        }
    }

    data class Area(private val polygon: Polygon): Geometry() {
        constructor(coords: List<Coordinate2d>) : this(Polygon(coords))

        override fun distance(coord: Coordinate2d) = polygon.mrcvDistance(coord)

        override fun center(): Coordinate2d {
            return polygon.boundingBox.getCenter()
        }
    }
}
