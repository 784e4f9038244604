package net.belteria.ticketing.http.model.shop.homezones

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A zone a customer can choose as home, where their subscription is valid. */
@Serializable
data class Homezone(
    @SerialName("Identifier") val identifier: String,
    @SerialName("Name") val name: String? = null,
    @SerialName("Active") val active: Boolean = false,
)
