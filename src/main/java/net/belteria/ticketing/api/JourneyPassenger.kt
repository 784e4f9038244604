/*
 * Holds one journey passenger as a kotlinx serializable record, keyed by PascalCase JSON names.
 */
package net.belteria.ticketing.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only PassengerType is required when decoding; omitted ChildTicketType and AppliedDiscountCode
 * take their defaults.
 */
@Serializable
data class JourneyPassenger(
    @SerialName("PassengerType")
    val passengerType: Int,
    @SerialName("ChildTicketType")
    val childTicketType: String? = null,
    @SerialName("AppliedDiscountCode")
    val appliedDiscountCode: String = "",

    )
