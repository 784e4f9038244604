/*
 * A ticket class given by a name and a value, both of which may be null.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TicketClass(
    val name: String?,
    val value: String?,
)
