package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A message the shop hands back with an order, to be shown or logged. */
@Serializable
data class LogMessage(
    @SerialName("Subject") val subject: String? = null,
    @SerialName("Message") val message: String? = null,
)
