/*
 * The answer to confirming a payment update; every field except subjectId is required.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentUpdateConfirmResponse(
    val unknownPaymentProvider: Boolean,
    val subjectId: String?,
    val success: Boolean
)
