/*
 * Holds optional ticket facts (parking place, license plate, required ticket class or number,
 * municipality) under capitalized names; every field defaults to null, so any subset decodes.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpecialTicketInformation(
    @SerialName("ParkingPlace") val parkingPlace: String? = null,
    @SerialName("LicensePlate") val licensePlate: String? = null,
    @SerialName("RequiredTicketClass") val requiredTicketClass: String? = null,
    @SerialName("RequiredTicketNumber") val requiredTicketNumber: String? = null,
    @SerialName("Municipality") val municipality: String? = null,
)
