package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** DateTime as an ISO 8601 string: written in UTC with a 'Z', read with 'Z', "+0000", a "+" offset or none. */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    /**
     * A string primitive, so the JSON holds the date as a quoted string.
     */
    override val descriptor = PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) = encoder.encodeString(dateTimeToISO8601(value))

    override fun deserialize(decoder: Decoder): DateTime {
        val string = decoder.decodeString()
        // A malformed string fails the whole decode instead of giving null.
        return dateTimeFromISO8601(string) ?: throw SerializationException("'$string' is no ISO 8601 date")
    }
}

object ISO8601Formatter {
    /** Null for an empty or malformed string. */
    fun parse(string: String): DateTime? = dateTimeFromISO8601(string)

    fun format(dateTime: DateTime): String = dateTimeToISO8601(dateTime)
}

/**
 * Null for an empty or malformed string, as in [ISO8601Formatter.parse].
 */
fun parseIso8601(string: String): DateTime? = dateTimeFromISO8601(string)
