/*
 * Error body model whose fields all have defaults, so missing JSON fields decode as empty text or
 * MessageID -1.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Error(
        @SerialName("Subject") val subject: String = "",
        @SerialName("Message") val message: String = "",
        @SerialName("MessageID") val messageID: Int = -1
)
