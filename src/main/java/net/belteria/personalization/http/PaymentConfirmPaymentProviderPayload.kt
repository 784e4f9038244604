package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a body that omits either still decodes.
 */
@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Payment.confirmPaymentProvider.Payload")
data class PaymentConfirmPaymentProviderPayload(
  /**
   * The name of the payment provider this request is coming from.
   */
  val client: String? = null,
  /**
   * Not required for all payment providers.
   */
  val subjectId: String? = null,
)
