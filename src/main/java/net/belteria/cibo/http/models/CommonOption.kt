/*
 * Holds one key/value string pair, serialized under the JSON names "Key" and "Value".
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(
        @SerialName("Key") val key: String,
        @SerialName("Value") val value: String
)
