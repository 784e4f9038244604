/*
 * Encodes payment methods as integers by their ordinal. The companion object serves as the
 * kotlinx.serialization serializer and also exposes fromInt for callers that hold a raw number.
 * Decoding goes through fromInt, so both paths share one fallback.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod {
    Unspecified,
    PostPay,
    PrePay,
    CreditCard,
    PassThroughCreditcard,
    Paydirekt,
    EpsBankTransfer,
    Giropay,
    Sofortueberweisung,
    PayPal,
    MobileNetworkOperatorInvoice,
    ApplePay,
    GooglePay,
    AmazonPay,
    Logpay,
    WorldlineBridge,
    PayOne,
    ;

    companion object : KSerializer<PaymentMethod> {
        fun fromInt(value: Int): PaymentMethod {
            // Scans all 17 entries in order. A value such as 17 or -1 matches none and yields
            // Unspecified, while 9 yields PayPal.
            return entries.firstOrNull { it.ordinal == value } ?: Unspecified
        }

        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("net.belteria.ticketing.data.shop.PayMethod", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): PaymentMethod {
            return fromInt(decoder.decodeInt())
        }

        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            encoder.encodeInt(value.ordinal)
        }
    }
}
