/*
 * Holds the request body and reply shape for a subscription info call. Payload sends one ticket
 * class string under the key "TicketClass". Response reads three optional dates, each parsed with
 * ISO8601DateTimeSerializer, and exposes its "Error" field through IResponse.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class SubscriptionInfoRequest {
    @Serializable
    data class Payload(
        @SerialName("TicketClass")
        val ticketClass: String = "",
    )

    /**
     * Each date defaults to null, so a reply that leaves one out still decodes, with that field
     * set to null.
     */
    @Serializable
    data class Response(
        @SerialName("TerminationDate")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val terminationDate: DateTime? = null,
        @SerialName("BarcodeGenerateDate")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val barcodeGenerateDate: DateTime? = null,
        @SerialName("BillingDate")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val billingDate: DateTime? = null,
        @SerialName("Error")
        override val error: ResponseError?,
    ) : IResponse
}
