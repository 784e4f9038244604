package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.Gender
import net.belteria.ticketing.Passenger

/** A person of a guest order as the shop sends and takes it. */
@Serializable
data class Payer(
    @SerialName("FirstName") val firstName: String? = null,
    @SerialName("LastName") val lastName: String? = null,
    @SerialName("Email") val email: String? = null,
    @SerialName("DateOfBirth") val dateOfBirth: String? = null,
    @SerialName("Gender") val gender: String? = null,
)

/** The app's form of a shop payer. */
fun Payer.convert(): net.belteria.ticketing.api.Payer =
    net.belteria.ticketing.api.Payer(firstName, lastName, email, dateOfBirth, gender)

/** The shop's form of an app payer. */
fun net.belteria.ticketing.api.Payer.convert(): Payer =
    Payer(firstName, lastName, email, dateOfBirth, gender)

/** The payer a passenger-info option names. */
fun Passenger.toPayer(): net.belteria.ticketing.api.Payer =
    net.belteria.ticketing.api.Payer(
        firstName = firstName,
        lastName = lastName,
        dateOfBirth = birthDate?.toString(),
        gender = when (gender) {
            /**
             * The shop's gender codes: "m", "f" and "x". A missing gender stays null.
             */
            Gender.MALE -> "m"
            Gender.FEMALE -> "f"
            Gender.DIVERSE -> "x"
            null -> null
        },
    )
