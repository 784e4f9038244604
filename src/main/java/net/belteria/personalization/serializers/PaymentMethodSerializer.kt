/*
 * Maps PaymentMethod to and from a plain integer for kotlinx.serialization, using the enum's
 * declaration order as the wire value.
 */
package net.belteria.personalization.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.personalization.enums.PaymentMethod

// Encodes the payment method as its ordinal; unknown ordinals decode to Unspecified.
internal object PaymentMethodSerializer : KSerializer<PaymentMethod> {
    /**
     * Declared as INT so formats write a bare number; the name must stay unique among serial
     * descriptors.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("net.belteria.personalization.enums.PaymentMethod", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): PaymentMethod {
        val intParam = Int.serializer().deserialize(decoder)
        // Any number with no matching ordinal, for example -1 or one past the last constant, falls
        // back to Unspecified instead of failing.
        return PaymentMethod.values().firstOrNull { it.ordinal == intParam } ?: PaymentMethod.Unspecified
    }

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
        // Reordering or inserting enum constants shifts these numbers and changes what stored or
        // sent values mean.
        return Int.serializer().serialize(encoder, value.ordinal)
    }
}
