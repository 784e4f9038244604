/*
 * Converts order statuses to and from plain integers for kotlinx.serialization. The enum's
 * companion acts as its serializer: it writes each constant's declaration position and reads that
 * position back, so the encoded values depend only on the order of the constants.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = OrderStatus.Companion::class)
enum class OrderStatus {
    Unknown,
    Created,
    Complete,
    RejectedByPaymentProvider,
    NeedsRedirectionByPaymentProvider,
    ExceptionByPaymentProvider,
    PaymentNotNecessary,
    CommunicationError,
    AuthCapture,
    AuthCaptureReleased,
    OrderRetreated,
    Approved,
    BestPriceOrder,
    PaymentPending,
    ;

    companion object : KSerializer<OrderStatus> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            OrderStatus::class.qualifiedName!!,
            PrimitiveKind.INT
        )

        override fun serialize(encoder: Encoder, value: OrderStatus) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): OrderStatus {
            val value = decoder.decodeInt()
            // Any integer outside 0..13, such as -1 or 14, decodes to Unknown instead of throwing.
            // Inserting or reordering constants shifts every encoded value.
            return OrderStatus.entries.firstOrNull { it.ordinal == value } ?: Unknown
        }
    }
}
