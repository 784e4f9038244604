/*
 * The server's answer to a deactivation; success must be present.
 */
package net.belteria.personalization.data.customer.deactivate.response

import kotlinx.serialization.Serializable

@Serializable
data class DeactivationResult(
    val success: Boolean
)
