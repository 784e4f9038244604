package net.belteria.ticketing.api

import kotlinx.serialization.Serializable

/** A person in a guest order: the one who pays, or the owner of the tickets. */
@Serializable
data class Payer(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val dateOfBirth: String? = null,
    val gender: String? = null,
)
