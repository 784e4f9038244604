/*
 * A payment provider of the user; active defaults to false when absent.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class UserPaymentProvider(
    val providerName: String,
    val active: Boolean = false
)
