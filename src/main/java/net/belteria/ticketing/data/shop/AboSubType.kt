/*
 * Sends a subscription sub-type as its integer ordinal, with the enum's companion serving as its
 * KSerializer. Decoding never fails on an unrecognized number; it logs an error and falls back to
 * Unknown.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.logger.Logging

/** The kind of a subscription ticket; travels as its ordinal, like [TicketType]. */
@Serializable(with = AboSubType.Companion::class)
enum class AboSubType {
    /**
     * Entry order is the wire format: Unknown is 0 and FlexTicket is 1, so inserting or reordering
     * entries changes what decodes.
     */
    Unknown,
    FlexTicket;

    companion object : KSerializer<AboSubType> {
        private val descr = PrimitiveSerialDescriptor("OrderResultTicket.AboSubType", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: AboSubType) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): AboSubType {
            val input = decoder.decodeInt()
            // The search matches by ordinal, for example 1 gives FlexTicket, while 7 matches
            // nothing and returns Unknown after logging "Unknown abo sub type: 7".
            return entries.find { it.ordinal == input } ?: Unknown.apply {
                Logging.logger("OrderResultTicket.Serializer").error { "Unknown abo sub type: $input" }
            }
        }

        override val descriptor get() = descr
    }
}
