/*
 * The body for creating a profile: a provider name and an id token.
 */
package net.belteria.personalization.data.registry.create_profile.request

import kotlinx.serialization.Serializable

@Serializable
data class CreateProfileRequestData(
    val provider: String,
    val idToken: String
)
