/*
 * The answer to a profile deletion; success must be present when decoding.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserProfileResponse(
    val success: Boolean
)
