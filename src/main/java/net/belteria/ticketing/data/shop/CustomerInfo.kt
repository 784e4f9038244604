package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The customer as the shop knows them. */
@Serializable
data class CustomerInfo(
    @SerialName("Id") val id: Long? = null,
    @SerialName("FirstName") val firstName: String? = null,
    @SerialName("LastName") val lastName: String? = null,
    @SerialName("Email") val email: String? = null,
)
