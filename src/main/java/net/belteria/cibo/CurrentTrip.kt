/*
 * Stores an in-progress trip as serializable state: the check-in payload and response, plus
 * check-out fields that default to null when they are missing from the JSON.
 */
package net.belteria.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.CheckIn

@Serializable
data class CurrentTrip(
    @SerialName("checkIn")
    val checkInPayload: CheckIn.Payload,
    @SerialName("ticket")
    val checkInResponse: CheckIn.Response,
    val checkOutLocation: Stop? = null,
    val token: String? = null,
    @SerialName("forcedCheckOutInfo")
    val checkOutInfo: CheckOutInfo? = null,
) {
    /**
     * Rebuilt from the stored response on every read; it is not cached.
     */
    val ticket: Ticket
        get() = Ticket.fromCheckInResponse(checkInResponse)

    val checkInStop: Stop
        get() = Stop.fromCheckInPayload(checkInPayload)

    val commonOptions: List<CommonOption>?
        get() = checkInPayload.commonOptions?.map { CommonOption(it.key, it.value) }

}
