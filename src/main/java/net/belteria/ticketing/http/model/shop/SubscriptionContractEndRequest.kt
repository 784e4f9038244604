/*
 * Serializable JSON shapes for one exchange: a request body carrying a ticket class, and a reply
 * carrying a ticket name, an ISO 8601 end date and an error.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class SubscriptionContractEndRequest {

     /**
      * A missing "TicketClass" key decodes to an empty string.
      */
     @Serializable
     data class Payload(
          @SerialName("TicketClass")
          val ticketClass: String = "",
     )

     /**
      * The end date is parsed by ISO8601DateTimeSerializer. Only error lacks a default, so code
      * building a Response must pass it.
      */
     @Serializable
     data class Response(
          @SerialName("TicketName")
          val ticketName: String? = null,
          @SerialName("SubscriptionContractEndDate")
          @Serializable(with = ISO8601DateTimeSerializer::class)
          val subscriptionContractEndDate: DateTime? = null,
          @SerialName("Error")
          override val error: ResponseError?
     ): IResponse

}
