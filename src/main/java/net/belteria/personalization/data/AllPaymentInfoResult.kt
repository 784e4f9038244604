/*
 * The customer's payment infos; an absent list decodes as empty.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class AllPaymentInfoResult(
    val paymentInfos: List<PaymentData> = emptyList()
)
