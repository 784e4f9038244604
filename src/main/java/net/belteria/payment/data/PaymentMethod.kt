/*
 * Lists the payment methods and serializes each one as its integer position in the enum, with the
 * companion object acting as its own KSerializer; decoding maps that integer back to an entry.
 */
package net.belteria.payment.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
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
    PayOne;

    companion object : KSerializer<PaymentMethod> {

        /**
         * Looks the entry up by position, so an out-of-range value such as 17 or -1 throws
         * NoSuchElementException rather than falling back as deserialize does.
         */
        fun fromInt(value: Int): PaymentMethod
                = entries.first { it.ordinal == value }

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            // Writes the ordinal, so inserting or reordering entries changes the numbers already
            // sent or stored; PayPal, for example, is 9.
            Int.serializer().serialize(encoder, value.ordinal)
        }

        // Unknown ordinals fall back to Unspecified
        override fun deserialize(decoder: Decoder): PaymentMethod {
            val value = Int.serializer().deserialize(decoder)
            return entries.firstOrNull { it.ordinal == value } ?: Unspecified
        }
    }
}
