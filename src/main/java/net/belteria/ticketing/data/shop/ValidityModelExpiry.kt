/*
 * Converts expiry-day kinds to and from plain integers for kotlinx.serialization, with the
 * companion registered as the enum's serializer. Decoding matches the integer against entry
 * ordinals, so declaration order is the wire format.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.belteria.common.logger.Logging

@Serializable(with = ValidityModelExpiry.Companion::class)
enum class ValidityModelExpiry {
    /**
     * Ordinal 0 and the decode fallback; inserting or reordering entries shifts every encoded
     * value.
     */
    Unknown,
    WorkingDay,
    Saturday,
    SundayAndHoliday,
    Any;

    // Encoded as the ordinal; unknown values fall back to Unknown.
    companion object : KSerializer<ValidityModelExpiry> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(
                "OrderResultTicket.ValidityModelExpiry",
                PrimitiveKind.INT,
            )

        override fun deserialize(decoder: Decoder): ValidityModelExpiry {
            return decoder.decodeInt().let { int ->
                ValidityModelExpiry.entries.firstOrNull { it.ordinal == int } ?: run {
                    Logging.logger("OrderResultTicket.Serializer").error { "Unknown value $int for ValidityModelExpiry." }
                    Unknown
                }
            }
        }

        override fun serialize(
            encoder: Encoder,
            value: ValidityModelExpiry,
        ) {
            // A fallen-back value re-encodes as 0, not as the integer originally received.
            encoder.encodeInt(value.ordinal)
        }
    }
}
