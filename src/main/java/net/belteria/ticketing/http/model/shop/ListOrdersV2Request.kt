package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/**
 * Combines the given [BitmaskValue]s into a single mask by summing their values.
 */
fun bitmaskOf(vararg elements: BitmaskValue): Int = elements.sumOf { it.value }

/**
 * Combines the given [BitmaskValue]s into a single mask by summing their values.
 */
fun bitmaskOf(elements: Iterable<BitmaskValue>): Int = elements.sumOf { it.value }

/** Lists the customer's orders, filtered by time and ticket kind (masks of [TimeFilter], [TicketFilter]). */
class ListOrdersV2Request {
    @Serializable
    data class Payload(
        @SerialName("From") @Serializable(with = ISO8601DateTimeSerializer::class) val from: DateTime?,
        @SerialName("To") @Serializable(with = ISO8601DateTimeSerializer::class) val to: DateTime?,
        @SerialName("Index") val index: Int?,
        @SerialName("Max") val max: Int?,
        @SerialName("TimeFilter") val timeFilterMask: Int,
        @SerialName("TicketFilter") val ticketFilterMask: Int,
    ) {
        val timeFilterValues: List<TimeFilter>
            get() = TimeFilter.valuesInMask(timeFilterMask)

        val ticketFilterValues: List<TicketFilter>
            get() = TicketFilter.valuesInMask(ticketFilterMask)

        /** Whether every order that [other] asks for is also asked for by this query. */
        fun isEqualOrSuperset(other: Payload): Boolean =
            (from == null || (other.from != null && other.from >= from)) &&
                (to == null || (other.to != null && other.to <= to)) &&
                ((index == null && max == null) || (index == other.index && max == other.max)) &&
                other.timeFilterMask and timeFilterMask.inv() == 0 &&
                other.ticketFilterMask and ticketFilterMask.inv() == 0

        /** Tells one query from another, e.g. as a cache key. */
        val key: String
            get() = "$from;$to;$index;$max;$timeFilterMask;$ticketFilterMask"
    }

    @Serializable
    data class Response(
        @SerialName("ListOrdersResults") val listOrdersResults: List<OrderResult> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
