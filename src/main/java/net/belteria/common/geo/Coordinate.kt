package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.DoubleArraySerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** The earth's radius in metres, for distances and the Mercator projection. */
internal const val EARTH_RADIUS = 6_378_137.0

/** A WGS84 position in degrees. */
data class Coordinate(val lat: Double, val lon: Double) {
    /** The great-circle distance in metres. */
    fun distance(other: Coordinate): Double {
        // Haversine formula: a is the square of half the chord between the points on a unit
        // sphere.
        val dLat = Math.toRadians(other.lat - lat)
        val dLon = Math.toRadians(other.lon - lon)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLon / 2).let { it * it }
        // Example: 0.001 degree of latitude gives about 111 metres.
        return 2 * EARTH_RADIUS * asin(sqrt(a))
    }

    /** The spherical Mercator position in metres: x east, y north. */
    fun toMRCV() = Coordinate2d(
        EARTH_RADIUS * Math.toRadians(lon),
        EARTH_RADIUS * ln(tan(PI / 4 + Math.toRadians(lat) / 2))
    )

    /** Rounded to five decimals (about a metre). */
    fun roundedValues() = Coordinate(round(lat * 1e5) / 1e5, round(lon * 1e5) / 1e5)
}

/** A coordinate as the JSON array `[lat, lon]`. */
object CoordinateSerializer : DoublePairSerializer<Coordinate>({ doubleArrayOf(it.lat, it.lon) }, ::Coordinate)

/** A point as a JSON array of its two numbers. */
abstract class DoublePairSerializer<T>(
    private val values: (T) -> DoubleArray,
    private val create: (Double, Double) -> T
) : KSerializer<T> {
    private val array = DoubleArraySerializer()
    // The plain double array's descriptor, so the JSON shape is a list of numbers.
    override val descriptor = array.descriptor

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(array, values(value))

    override fun deserialize(decoder: Decoder): T {
        val values = decoder.decodeSerializableValue(array)
        // Only the first two numbers are read. Fewer than two throws an index exception, and any
        // further numbers are ignored.
        return create(values[0], values[1])
    }
}
