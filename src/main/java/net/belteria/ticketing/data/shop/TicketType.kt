/*
 * Defines the ticket kinds and writes each as its declaration position, so the JSON holds an
 * integer rather than a name. Decoding looks that integer up among the entries and falls back to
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

@Serializable(with = TicketType.Companion::class)
enum class TicketType {
    /**
     * The wire value is the ordinal, so reordering or inserting entries changes what old integers
     * mean; Unknown is 0.
     */
    Unknown,
    CiBo,
    Ticket,
    Refund,
    Voucher,
    Canceled,
    NewTrip,
    AboTicket,
    AboCanceled;

    companion object : KSerializer<TicketType> {
        private val descr = PrimitiveSerialDescriptor("OrderResultTicket.TicketType", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: TicketType) {
            encoder.encodeInt(value.ordinal)
        }

        // Unknown ordinals are logged and mapped to Unknown
        override fun deserialize(decoder: Decoder): TicketType {
            val input = decoder.decodeInt()
            val value = entries.find { it.ordinal == input }
            // An input of 9 or -1 matches none of ordinals 0 to 8, so the error is logged and
            // Unknown itself is returned.
            return value ?: Unknown.apply {
                Logging.logger("OrderResultTicket.Serializer").error { "Unknown ticket type: $input" }
            }
        }

        override val descriptor get() = descr
    }
}
