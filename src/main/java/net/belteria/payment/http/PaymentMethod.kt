/*
 * Enumerates payment methods and encodes each one as its ordinal integer through the companion
 * object, which also serves as the enum's serializer. Decoding maps any unknown integer to
 * Unspecified.
 */
package net.belteria.payment.http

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
  /**
   * Ordinal 0, and also the fallback for unknown input.
   */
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
     * Unlike deserialize, this throws NoSuchElementException when no entry has the given ordinal,
     * for example 17.
     */
    fun fromInt(value: Int) = entries.first { it.ordinal == value }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): PaymentMethod {
      val intValue = Int.serializer().deserialize(decoder)
      return entries.firstOrNull { it.ordinal == intValue } ?: Unspecified
    }

    /**
     * Writes the ordinal, so reordering or inserting entries changes the numbers on the wire;
     * PayPal, for example, encodes as 9.
     */
    override fun serialize(encoder: Encoder, value: PaymentMethod) = Int.serializer().serialize(encoder, value.ordinal)
  }
}
