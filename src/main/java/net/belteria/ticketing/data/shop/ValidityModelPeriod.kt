/*
 * Converts validity-period kinds to and from plain integers for kotlinx.serialization, with the
 * companion serving as the enum's serializer. The integer is looked up among entry ordinals, so
 * the order of declarations fixes the encoding.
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

@Serializable(with = ValidityModelPeriod.Companion::class)
enum class ValidityModelPeriod {
    /**
     * Sits at ordinal 0 and is what unmatched input decodes to; moving entries changes their
     * encoded numbers.
     */
    Unknown,
    Week,
    Month,
    Day,
    SevenDays,
    Minutes;

    // Encoded as the ordinal; unknown values fall back to Unknown.
    companion object : KSerializer<ValidityModelPeriod> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(
                "OrderResultTicket.ValidityModelPeriod",
                PrimitiveKind.INT,
            )

        override fun deserialize(decoder: Decoder): ValidityModelPeriod {
            return decoder.decodeInt().let { int ->
                ValidityModelPeriod.entries.firstOrNull { it.ordinal == int } ?: run {
                    Logging.logger("OrderResultTicket.Serializer").error { "Unknown value $int for ValidityModelPeriod." }
                    Unknown
                }
            }
        }

        override fun serialize(
            encoder: Encoder,
            value: ValidityModelPeriod,
        ) {
            // Anything decoded as Unknown is written back as 0, losing the original number.
            encoder.encodeInt(value.ordinal)
        }
    }
}
