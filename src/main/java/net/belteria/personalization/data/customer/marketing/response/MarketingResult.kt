/*
 * The server's answer to a marketing confirmation; success must be present.
 */
package net.belteria.personalization.data.customer.marketing.response

import kotlinx.serialization.Serializable

@Serializable
data class MarketingResult(
    val success: Boolean
)
