/*
 * Holds a ticket's price breakdown, copied from the HTTP layer's Pricing model. fromRequestData
 * builds it from a response, and toJson and fromJson round-trip it through the shared json
 * instance.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.Pricing

/**
 * Only the last two properties have defaults, so decoded JSON may omit just those keys.
 */
@Serializable
data class TicketPricing(
    val fixPrice: Double,
    val demandRate: Double,
    val priceLevel: String?,
    val price: Double,
    val travelKilometer: Double,
    val kilometer: Double,
    val kilometerRounded: Double,
    val kilometerAccumulated: Double,
    val distancePrice: Double,
    val priceOrderWindow: List<TicketPriceOrderWindow>,
    val costFirst: Double,
    val numberFirst: Long,
    val costBike: Double,
    val numberBike: Long,
    val costChild: Double,
    val numberChild: Long,
    val additionalPrice: Double,
    val priceCalculationType: Int = 0,
    val prFixPriceDiscount: Double = 0.0
) {
    fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    companion object {
        internal fun fromRequestData(response: Pricing?): TicketPricing? {
            // A null response yields null instead of a partly filled pricing.
            if(response == null) {
                return null
            }

            return TicketPricing(
                fixPrice = response.fixPrice,
                demandRate = response.demandRate,
                priceLevel = response.priceLevel,
                price = response.price,
                travelKilometer = response.travelKilometer,
                kilometer = response.kilometer,
                kilometerRounded = response.kilometerRounded,
                kilometerAccumulated = response.kilometerAccumulated,
                distancePrice = response.distancePrice,
                priceOrderWindow = response.priceOrderWindow?.map {
                    // A missing window list becomes empty, but a window converting to null throws
                    // NullPointerException and aborts the whole conversion.
                    TicketPriceOrderWindow.fromRequestData(it)!!
                } ?: emptyList(),
                costFirst = response.costFirst,
                numberFirst = response.numberFirst,
                costBike = response.costBike,
                numberBike = response.numberBike,
                costChild = response.costChild,
                numberChild = response.numberChild,
                additionalPrice = response.additionalPrice,
                priceCalculationType = response.priceCalculationType,
                prFixPriceDiscount = response.prFixPriceDiscount
            )
        }
        /**
         * runCatching turns any decode error, such as malformed text or a missing required key,
         * into null.
         */
        fun fromJson(str: String): TicketPricing? = runCatching {
            json.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
