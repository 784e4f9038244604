/*
 * Serializable wrapper holding one pairing key, encoded under the field name PairingKey rather
 * than the property name.
 */
package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Payment.getPaymentAgreement.Payload")
data class PaymentGetPaymentAgreementPayload(@SerialName("PairingKey") val pairingKey: String)
