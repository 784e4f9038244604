/*
 * Holds a route zone serialized as Id and Name; only the name may be missing.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteArea(
    @SerialName("Id") val id: String,
    @SerialName("Name") val name: String? = null,
)
