package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.http.LowerCaseAPI

/**
 * The sign-in server's token answer (OAuth 2.0), whose keys are lower case.
 */
@Serializable
@LowerCaseAPI
data class TokenResultParameters(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null
)
