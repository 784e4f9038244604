/*
 * Holds one ticket as a serializable record that is built from a network Ticket by
 * fromRequestData, saved as text by toJson and read back by fromJson. Both text directions use the
 * same json instance, so the output of toJson is valid input for fromJson.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.models.Ticket

@Serializable
data class MyTicket(
    val id: Long,
    val origin: String?,
    val departure: String?,
    val destination: String?,
    val arrival: String?,
    val price: Double,
    val refund: Double,
    val pricing: TicketPricing? = null,
    val tripId: String?,
    val orderStatus: Int,
    val numAdults: Int,
    val numChildren: Int,
    val numBikes: Int,
) {

    fun toJson(): String {
        return json.encodeToString(this)
    }

    companion object {
        // Returns null when the string can't be decoded.
        fun fromJson(str: String): MyTicket? {
            try {
                return json.decodeFromString(str)
            } catch (e: Throwable) {
                return null
            }
        }

        /**
         * Copies each field of the request model unchanged, except pricing, which is converted
         * through TicketPricing.fromRequestData.
         */
        internal fun fromRequestData(response: Ticket): MyTicket {
            return MyTicket(
                id = response.id,
                origin = response.origin,
                departure = response.departure,
                destination = response.destination,
                arrival = response.arrival,
                price = response.price,
                refund = response.refund,
                pricing = TicketPricing.fromRequestData(response.pricing),
                tripId = response.tripId,
                orderStatus = response.orderStatus,
                numAdults = response.numAdults,
                numChildren = response.numChildren,
                numBikes = response.numBikes
            )
        }
    }
}
