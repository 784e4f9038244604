package net.belteria.payment.http

import kotlinx.serialization.Serializable

/**
 * The customer's address as the server keeps it; every field may be null.
 */
@Serializable
data class AddressData(
    val firstName: String?,
    val lastName: String?,
    val gender: String?,
    val streetAddress: String?,
    val countryCode: String?,
    val postalCode: String?,
    val locality: String?,
    val email: String?,
    val dob: String?
)
