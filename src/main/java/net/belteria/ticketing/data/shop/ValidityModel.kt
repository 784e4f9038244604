/*
 * Serializable validity rule holding a period kind, a minute count defaulting to zero, and
 * expiry-day kinds.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ValidityModel(
    @SerialName("Period")
    val period: ValidityModelPeriod,
    @SerialName("Minutes")
    val minutes: Int = 0,
    @SerialName("Expiry")
    val expiryList: List<ValidityModelExpiry> = emptyList(),
)
