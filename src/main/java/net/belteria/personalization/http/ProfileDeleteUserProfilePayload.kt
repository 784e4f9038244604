/*
 * Request body for deleting a user profile; each field defaults to null, so callers may set any
 * subset.
 */
package net.belteria.personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.http.HTTP.Profile.deleteUserProfile.<anonymous>.Payload")
internal data class ProfileDeleteUserProfilePayload(
    val name: String? = null,
    val password: String? = null,
    val client: String? = null
)
