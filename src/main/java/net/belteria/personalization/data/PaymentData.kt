/*
 * Models a payment record that kotlinx.serialization converts to JSON. toJson passes the whole
 * object to jsonPersonalizationParser, and the nested payment method goes through a custom
 * serializer that writes it as an integer ordinal rather than by name, so the order of the enum
 * constants defines the stored values.
 */
package net.belteria.personalization.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * status, statusDate and balance have no defaults, so decoding fails when any of them is absent;
 * providerName is the only mutable property.
 */
@Serializable
data class PaymentData (

    var providerName: String? = null,
    val status: Int,
    val statusDate: String,
    val balance : Double,
    val paymentMethod : PaymentMethod? = null,
    val paymentMethodLabel:String? = null,
    val pairingKey: String? = null
    ) {
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    @Serializable(with = PaymentMethodSerializer::class)
    enum class PaymentMethod(val key: String) {
        Unspecified("Unspecified"),
        PostPay("PostPay"),
        PrePay("PrePay"),
        CreditCard("CreditCard"),
        PassThroughCreditcard("PassThroughCreditcard"),
        Paydirekt("Paydirekt"),
        EpsBankTransfer("EpsBankTransfer"),
        Giropay("Giropay"),
        Sofortueberweisung("Sofortueberweisung"),
        PayPal("PayPal"),
        MobileNetworkOperatorInvoice("MobileNetworkOperatorInvoice"),
        ApplePay("ApplePay"),
        GooglePay("GooglePay"),
        AmazonPay("AmazonPay")
    }


    // Encodes the payment method as its ordinal; unknown ordinals decode to Unspecified.
    internal object PaymentMethodSerializer : KSerializer<PaymentMethod> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): PaymentMethod {
            val intParam = Int.serializer().deserialize(decoder)
            // The search checks each constant in turn: 13 gives AmazonPay, while 14 or -1 match
            // nothing and fall back to Unspecified.
            return PaymentMethod.values().firstOrNull { it.ordinal == intParam } ?: PaymentMethod.Unspecified
        }

        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            return Int.serializer().serialize(encoder, value.ordinal)
        }
    }
}
