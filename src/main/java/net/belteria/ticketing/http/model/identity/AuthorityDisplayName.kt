/*
 * Serializable display name tagged with its language, read from the Name and Language JSON keys.
 */
package net.belteria.ticketing.http.model.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AuthorityDisplayName(
    @SerialName("Name") val name: String,
    @SerialName("Language") val language: String,
)
