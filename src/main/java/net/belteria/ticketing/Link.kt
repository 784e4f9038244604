/*
 * Serializable title-and-URL pair whose fields serialize under the names Title and Url.
 */
package net.belteria.ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Link(
    @SerialName("Title")
    val title: String,

    @SerialName("Url")
    val url: String


)
