package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** The session of the signed-in user: the access token and how long it lives (ms). */
@Serializable
data class LoginParameters(
    val accessToken: String,
    val expiresIn: Long,
)
