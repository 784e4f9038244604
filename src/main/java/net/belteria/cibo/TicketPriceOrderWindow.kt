package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.PriceOrderWindow

/**
 * Price order window of a cibo ticket, built from the ordering of the ticket windows.
 */
@Serializable
data class TicketPriceOrderWindow(
    /**
     * The duration of this ticket window
     */
    val duration: Long,
    /**
     * The trips of this ticket window
     */
    val trips: Long,
    /**
     * The price of this ticket window
     */
    val price: Double,
    /**
     * The price level of this ticket window
     */
    val priceLevel: String?,
    /**
     * The price level cap of this ticket window
     */
    val priceLevelCap: Double,
    /**
     * The cap of this ticket window
     */
    val cap: Double,
    /**
     * The accumulative price of this ticket window - the price which is generated from all ticket
     * windows up until this ticket window
     */
    val accumulative: Double,
    /**
     * The unique identifier of this order window
     */
    val owID: Long,
    /**
     * The start of this order window
     */
    val owStart: String,
    /**
     * The price guarantee of this ticket window
     */
    val priceGuarantee: Double,
    /**
     * The discount level of this ticket window
     */
    val discountLevel: Double,
    /**
     * The price reduction of this ticket window
     */
    val priceReduction: Double,
    /**
     * The PR price reduction of this ticket window; defaults to 0.0 when absent
     */
    val pricePRReduction: Double = 0.0
) {

    fun toJson(): String {
        return json.encodeToString(TicketPriceOrderWindow.serializer(), this)
    }

    companion object {
        /**
         * Reads text written by toJson back into a window, using the same shared json instance so
         * both directions follow one configuration.
         */
        fun fromJson(str: String): TicketPriceOrderWindow? {
            return try {
                // Any failure while decoding, including malformed JSON or a missing required
                // field, is swallowed here, so callers only ever see null and never an exception.
                // A missing pricePRReduction is not a failure because its default of 0.0 fills the
                // gap.
                json.decodeFromString(TicketPriceOrderWindow.serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }

        internal fun fromRequestData(response: PriceOrderWindow?): TicketPriceOrderWindow? {
            // A null response maps to a null window, which lets callers pass optional response
            // fields straight through.
            if (response == null) return null

            // Copies each response field one to one with no conversion, so priceLevel stays null
            // when the response has none.
            return TicketPriceOrderWindow(
                duration = response.duration,
                trips = response.trips,
                price = response.price,
                priceLevel = response.priceLevel,
                priceLevelCap = response.priceLevelCap,
                cap = response.cap,
                accumulative = response.accumulative,
                owID = response.owID,
                owStart = response.owStart,
                priceGuarantee = response.priceGuarantee,
                discountLevel = response.discountLevel,
                priceReduction = response.priceReduction,
                pricePRReduction = response.pricePRReduction
            )
        }
    }
}
