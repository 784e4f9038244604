package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What keeps a customer's account from being deleted. */
@Serializable
data class DeleteDependencies(
    @SerialName("HasActiveSubscriptions") val hasActiveSubscriptions: Boolean = false,
    @SerialName("HasValidTickets") val hasValidTickets: Boolean = false,
)
