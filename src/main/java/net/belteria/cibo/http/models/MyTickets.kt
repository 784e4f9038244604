/*
 * Pairs a serializable Payload with a Response type, using SerialName to map the Kotlin properties
 * to capitalized JSON keys.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object MyTickets {
    @Serializable
    data class Payload(
        @SerialName("ID") val orderWindowID: Long? = null,
        @SerialName("From") val from: String? = null,
        @SerialName("To") val to: String? = null,
        @SerialName("MaxNumber") val maxNumber: Int? = null,
        @SerialName("Index") val index: Int? = null
    )

    /**
     * MyTickets has no default value, so decoding fails when the key is missing.
     */
    @Serializable
    data class Response(
        @SerialName("MyTickets") val myTickets: List<Ticket>
    )
}
