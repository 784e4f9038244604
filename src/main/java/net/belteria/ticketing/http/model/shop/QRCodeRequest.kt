/*
 * Models the body and the answer of the call that requestQRCode makes.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** The barcode of one ticket detail. */
class QRCodeRequest {
    /**
     * Named by the ticket detail's id, not the ticket's.
     */
    @Serializable
    data class Payload(
        @SerialName("TicketDetailId") val ticketDetailId: Long,
    )

    /**
     * Null when missing; requestQRCode passes it on as a null value with no error.
     */
    @Serializable
    data class Response(
        @SerialName("QrCode") val qrCode: String? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
