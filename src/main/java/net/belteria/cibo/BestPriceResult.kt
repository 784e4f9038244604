/*
 * Holds a best-price optimization outcome as a serializable value. fromResponse builds it from the
 * HTTP model, copying each ticket's ticketOrderId into id. toJson and fromJson turn it into text
 * and back through the shared json instance.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.BestPrice

@Serializable
data class BestPriceResult(
    val code: Int,
    val totalPriceReduction: Double,
    val totalPriceCalculatedTicket: Double,
    val optimizedTickets: List<OptimizedTicket>?,
    val notOptimizedTickets: List<ReplacedTicket>?
) {
    /**
     * Encodes with the same json instance that fromJson decodes with.
     */
    fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    @Serializable
    data class OptimizedTicket(
        val priceReduction: Double,
        val replacedTickets: List<ReplacedTicket>,
        val optimizedTicketName: String,
        val optimizedTicketTotalPrice: Double
    )

    @Serializable
    data class ReplacedTicket(val id: Long, val price: Double)

    companion object {
        /**
         * Any exception from malformed or mismatched text is swallowed and yields null, so callers
         * must check for null instead of catching.
         */
        fun fromJson(str: String): BestPriceResult? {
            return runCatching { json.decodeFromString<BestPriceResult>(str) }.getOrNull()
        }

        /**
         * A null response gives null, and null ticket lists stay null rather than becoming empty
         * lists.
         */
        internal fun fromResponse(response: BestPrice.BestPriceResult?): BestPriceResult? {
            if (response == null) return null
            // The response message carries the numeric result code; -1 if it isn't a number
            return BestPriceResult(runCatching { response.message.toInt() }.getOrDefault(-1),
                    response.totalPriceReduction,
                    response.totalPriceCalculatedTicket,
                    response.optimizedTickets?.map {
                        OptimizedTicket(it.priceReduction,
                                it.replacedTickets.map { ReplacedTicket(it.ticketOrderId, it.price) },
                                it.optimizedTicketName,
                                it.optimizedTicketTotalPrice)
                    },
                    response.notOptimizedTickets?.map { ReplacedTicket(it.ticketOrderId, it.price) })
        }

        /**
         * Known values for code. A non-numeric message is stored as -1, which matches none of
         * these.
         */
        const val NoValidTicketsToOptimizeCode = 1002
        const val CurrentBestPriceCode = 1003
        const val FinalPricingCode = 1004
    }
}
