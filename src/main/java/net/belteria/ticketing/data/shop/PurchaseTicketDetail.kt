/*
 * Holds extra purchase data under capitalized serial names; the area lists default to empty and
 * are var so callers can fill them later.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseTicketDetail(
    @SerialName("SpecialTicketInformation") val specialTicketInformation: SpecialTicketInformation? = null,
    @SerialName("TariffAreas") var tariffAreas: List<String> = listOf(),
    @SerialName("RouteAreas") var routeAreas: List<RouteArea> = listOf(),
)
