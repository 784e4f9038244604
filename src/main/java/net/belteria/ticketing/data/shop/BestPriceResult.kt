/*
 * Holds a best-price outcome as two Info snapshots, one accumulated and one for the current order,
 * each pairing a price with ticket and passenger lists. Every nested type is @Serializable, so
 * encoding the result reaches them all.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class BestPriceResult(
    val accumulated: Info,
    val currentOrder: Info
) {
    @Serializable
    data class Info(
        val price: Double,
        val tickets: List<Ticket>,
        val passengers: List<Passenger>
    ) {
        companion object
    }

    /**
     * The ticket info
     *
     * @property name the name of the ticket
     * @property price the price of the ticket
     */
    @Serializable
    data class Ticket(
        val name: String,
        val price: Double
    ) {
        fun toJson(): String = jsonTicketingParser.encodeToString(this)

        companion object
    }

    @Serializable
    data class Passenger(
        val type: String,
        val isMain: Boolean,
        val index: Int
    ) {
        companion object
    }

    /**
     * Encodes the whole result, including both Info blocks and their lists, with the shared
     * jsonTicketingParser.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(this)

    companion object
}
