/*
 * Holds a provider name, active flag and customer result; every field may be null.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

@Serializable
data class AllCustomerResult(
    val paymentProvider: String?,
    val active: Boolean?,
    val customerResult: CustomerResult?,
)
