/*
 * Serializable record pairing a payment provider and active flag with a CustomerResult; each field
 * is nullable.
 */
package net.belteria.payment.data

import kotlinx.serialization.Serializable

@Serializable
data class AllCustomerResult(
    val paymentProvider: String?,
    val active: Boolean?,
    val customerResult: CustomerResult?
)
