/*
 * The answer to starting a payment update: a redirect URL, flags and a subject id, of which only
 * subjectId may be null.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentUpdateResponse(
    val redirectUrl: String,
    val unknownPaymentProvider: Boolean,
    val subjectId: String?,
    val success: Boolean
)
