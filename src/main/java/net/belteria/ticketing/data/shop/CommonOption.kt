/*
 * Holds a key/value string pair serialized as Key and Value; both fields are required.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(
    @SerialName("Key") val key: String,
    @SerialName("Value") val value: String,
)
