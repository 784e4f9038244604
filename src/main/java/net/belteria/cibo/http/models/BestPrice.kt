/*
 * Models a best-price request and response that are exchanged as JSON through
 * kotlinx.serialization. Payload carries a matched time window. Response wraps a list of
 * BestPriceResult, each holding optimized tickets that replace groups of Ticket, plus any tickets
 * left as they are. Ticket has a hand-written serializer that reads either a semicolon-separated
 * string or a JSON object, but always writes the string form.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object BestPrice {

    @Serializable
    data class Payload(
        @SerialName("MatchedTimeFrom")
        val from: String,
        @SerialName("MatchedTimeTo")
        val to: String,
    )

    @Serializable
    data class Response(
        @SerialName("BestPriceResult")
        val bestPriceResult: List<BestPriceResult>,
    )

    /**
     * The log file fields default to null, so their keys may be absent from the input.
     */
    @Serializable
    data class BestPriceResult(
        @SerialName("Message") val message: String,
        @SerialName("OptimizedTickets") val optimizedTickets: List<OptimizedTicket>?,
        @SerialName("TotalPriceReduction") val totalPriceReduction: Double,
        @SerialName("TotalPriceCalculatedTicket") val totalPriceCalculatedTicket: Double,
        @SerialName("LogFileBasename") val logFileBasename: String? = null,
        @SerialName("LogFileContentType") val logFileContentType: String? = null,
        @SerialName("NotOptimizedTickets") val notOptimizedTickets: List<Ticket>?,
    ) {

        @Serializable
        data class OptimizedTicket(
            @SerialName("PriceReduction") val priceReduction: Double,
            @SerialName("ReplacedTickets") val replacedTickets: List<Ticket>,
            @SerialName("OptimizedTicketName") val optimizedTicketName: String,
            @SerialName("OptimizedTicketTotalPrice") val optimizedTicketTotalPrice: Double,
        )

        @Serializable(with = TicketSerializer::class)
        data class Ticket(
            val ticketOrderId: Long,
            val ticketId: Long,
            val date: String,
            val price: Double
        )

        object TicketSerializer : KSerializer<Ticket> {
            /**
             * No elements are declared because deserialize reads the raw JSON element itself
             * rather than going field by field.
             */
            override val descriptor = buildClassSerialDescriptor("BestPrice.Ticket")

            /**
             * The string uses the same keys the primitive branch reads, so a written Ticket reads
             * back through that branch; for example Ticket(7, 12, "x", 3.5) becomes
             * "BestellungID:7;TicketID:12;Datum:x;Price:3.5".
             */
            override fun serialize(encoder: Encoder, value: Ticket) {
                encoder.encodeString(
                    "BestellungID:${value.ticketOrderId};TicketID:${value.ticketId};" +
                        "Datum:${value.date};Price:${value.price}"
                )
            }

            override fun deserialize(decoder: Decoder): Ticket {
                // The cast ties this serializer to the JSON format, and a decoder of any other
                // format throws ClassCastException.
                return when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
                    // A ticket may arrive as a "key:value;key:value" string
                    is JsonPrimitive -> {
                        // Only the first two pieces of each split on ":" are kept, so a value
                        // containing a colon is cut at it, and a segment with no colon throws. A
                        // repeated key keeps its last value.
                        val parts = element.content.split(";").associate {
                            it.split(":").let { (key, value) -> key to value }
                        }

                        // A missing key throws NullPointerException, and a non-numeric ID or price
                        // throws NumberFormatException.
                        Ticket(
                            ticketOrderId = parts["BestellungID"]!!.toLong(),
                            ticketId = parts["TicketID"]!!.toLong(),
                            date = parts["Datum"]!!,
                            price = parts["Price"]!!.toDouble()
                        )
                    }
                    is JsonObject -> {
                        // Object keys differ from the string form: the order ID is read from
                        // "TicketOrderID", not "BestellungID", and the date from "Date", not "Datum".
                        Ticket(
                            ticketOrderId = element["TicketOrderID"]!!.jsonPrimitive.long,
                            ticketId = element["TicketID"]!!.jsonPrimitive.long,
                            date = element["Date"]!!.jsonPrimitive.content,
                            price = element["Price"]!!.jsonPrimitive.double
                        )
                    }
                    else -> {
                        // JsonNull is a JsonPrimitive and goes to the first branch, so only arrays
                        // reach this point.
                        throw SerializationException("Could not parse BestPrice.Ticket from given decoder!")
                    }
                }
            }
        }

    }

}
