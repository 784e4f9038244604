/*
 * Models the body and the answer of the call that requestPdfInvoice makes.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** The invoice of an order, as a Base64 PDF. */
class PdfInvoiceRequest {
    /**
     * The order is named by its numeric id.
     */
    @Serializable
    data class Payload(
        @SerialName("OrderId") val orderId: Long,
    )

    /**
     * Null when absent; requestPdfInvoice returns the string undecoded, so callers decode the
     * Base64 themselves.
     */
    @Serializable
    data class Response(
        @SerialName("Pdf") val pdf: String? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
