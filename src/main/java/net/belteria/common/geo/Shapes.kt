package net.belteria.common.geo

/** The smallest upright rectangle around some points. */
data class BoundingBox(val min: Coordinate2d, val max: Coordinate2d) {
    fun getCenter() = Coordinate2d((min.x + max.x) / 2, (min.y + max.y) / 2)
}

/** A polyline of Mercator positions. */
data class Line(val coords: List<Coordinate2d>) {
    /** The distance in metres from [point] to the nearest segment. */
    fun mrcvDistance(point: Coordinate2d): Double =
        if (coords.size == 1) coords[0].mrcvDistance(point)
        else coords.zipWithNext { a, b -> point.mrcvDistance(nearestOnSegment(point, a, b)) }.minOrNull() ?: Double.MAX_VALUE
}

/** A closed ring of Mercator positions. */
data class Polygon(val coords: List<Coordinate2d>) {
    /**
     * Computed at construction. An empty ring throws here, since minOf has no element to return.
     */
    val boundingBox = BoundingBox(
        Coordinate2d(coords.minOf { it.x }, coords.minOf { it.y }),
        Coordinate2d(coords.maxOf { it.x }, coords.maxOf { it.y })
    )

    /** 0 inside, else the distance in metres to the border. */
    fun mrcvDistance(point: Coordinate2d): Double =
        if (contains(point)) 0.0 else Line(coords + coords.first()).mrcvDistance(point)

    /** Even-odd rule: a ray to the east crosses the border an odd number of times. */
    private fun contains(point: Coordinate2d): Boolean {
        var inside = false
        for (i in coords.indices) {
            val a = coords[i]
            // The modulo closes the ring from the last point back to the first.
            val b = coords[(i + 1) % coords.size]
            // An edge counts only if it straddles the point's height, which also keeps b.y - a.y
            // from being zero in the division. The x test asks whether the crossing lies east of
            // the point.
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < a.x + (point.y - a.y) / (b.y - a.y) * (b.x - a.x)
            ) inside = !inside
        }
        return inside
    }
}

/**
 * Projects p onto the line through a and b and clamps the result to the segment: t = 0 is a, t = 1
 * is b. Example: a (0,0), b (10,0), p (4,3) gives (4,0).
 */
private fun nearestOnSegment(p: Coordinate2d, a: Coordinate2d, b: Coordinate2d): Coordinate2d {
    val ab = b - a
    val length = ab dot ab
    // A zero-length segment has only a to offer, and returning early avoids dividing by zero.
    if (length == 0.0) return a
    val t = (((p - a) dot ab) / length).coerceIn(0.0, 1.0)
    return a + t * ab
}
