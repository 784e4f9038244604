/*
 * Holds a required list of provider strings, serialized under the "Providers" key.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestOrderQualified(
    @SerialName("Providers")
    val providers: List<String>
)
