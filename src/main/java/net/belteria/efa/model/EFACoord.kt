package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate

/**
 * A coordinate of the journey planner with its height and level, where the request asked for them
 * (coordOutputZ, coordOutputNiveau).
 */
data class EFACoord(
    val coord: Coordinate,
    val z: Double? = null,
    val niveau: Int? = null,
)

/**
 * An EFACoord as the JSON array `[lat, lon]`, `[lat, lon, z]` or `[lat, lon, z, niveau]`.
 */
object EFACoordSerializer : KSerializer<EFACoord> {
    private val array = ListSerializer(Double.serializer().nullable)
    override val descriptor = array.descriptor

    override fun serialize(encoder: Encoder, value: EFACoord) {
        val values = mutableListOf<Double?>(value.coord.lat, value.coord.lon)
        // z is written whenever niveau is, as null if absent, so niveau stays at index 3: z null
        // and niveau 2 give [lat, lon, null, 2.0].
        if (value.z != null || value.niveau != null) values += value.z
        if (value.niveau != null) values += value.niveau.toDouble()
        encoder.encodeSerializableValue(array, values)
    }

    override fun deserialize(decoder: Decoder): EFACoord {
        val values = decoder.decodeSerializableValue(array)
        return EFACoord(
            coord = Coordinate(values[0]!!, values[1]!!),
            z = values.getOrNull(2),
            niveau = values.getOrNull(3)?.toInt(),
        )
    }
}
