/*
 * Kotlinx-serializable holder for a single list of provider strings.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderConfiguration(
    val providers: List<String>,
)
