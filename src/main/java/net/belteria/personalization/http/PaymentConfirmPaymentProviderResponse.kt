package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.data.PaymentUpdateConfirmResponse

/**
 * No property has a SerialName, so renaming one changes its JSON key; the class serial name only
 * names the descriptor.
 */
@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Payment.confirmPaymentProvider.Response")
data class PaymentConfirmPaymentProviderResponse(
  /**
   * Did the payment provider provide us a name that we can not identify.
   */
  val unknownPaymentProvider: Boolean,
  val subjectId: String?,
  val success: Boolean,
) {
  /**
   * Builds a new PaymentUpdateConfirmResponse on every access; no instance is cached.
   */
  val paymentUpdateConfirmResponse get() = PaymentUpdateConfirmResponse(unknownPaymentProvider, subjectId, success)
}
