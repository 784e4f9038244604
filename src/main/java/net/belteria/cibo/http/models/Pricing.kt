package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.Discount

/**
 * pricing object, which contains various rates and information for calculating the basic price as well as the final delivery price
 */
@Serializable()
data class Pricing
/**
 * The constructor is internal, so code outside this module gets instances only by decoding JSON
 * through the generated serializer, not by building them. With default Json settings, every key
 * except PriceCalculation, PRFixPriceDiscount and Discounts must be present, or decoding fails.
 * That includes PriceLevel and PriceOrderWindow: they may hold null, but since they have no
 * default, the key itself is still required. A missing PriceCalculation becomes 0, a missing
 * PRFixPriceDiscount becomes 0.0, and missing Discounts becomes null. Adding a new parameter
 * without a default makes older payloads fail to decode. Because this is a data class, equality
 * compares the Double fields exactly, so two prices that differ only by rounding are not equal.
 */
internal constructor(
    /**
     * fixed fee per order, which is independent of the surcharges for distance and other factors
     */
    @SerialName("FixPrice")
    val fixPrice: Double,

    /**
     * the factor the driver receives with which the distance price is multiplied
     */
    @SerialName("DemandRate")
    val demandRate: Double,

    @SerialName("PriceLevel")
    val priceLevel: String?,

    /**
     * the delivery price in the customer's customer_currency
     */
    @SerialName("Price")
    val price: Double,

    /**
     * driver's estimated distance
     */
    @SerialName("TravelKilometer")
    val travelKilometer: Double,

    @SerialName("Kilometer")
    val kilometer: Double,

    @SerialName("KilometerRounded")
    val kilometerRounded: Double,

    @SerialName("KilometerAccumulated")
    val kilometerAccumulated: Double,

    /**
     * the delivery part (includes only travel distance, fixPrice, demandRate) minus the price for the first drop, multiplied by the accumulation factor
     */
    @SerialName("DistancePrice")
    val distancePrice: Double,

    /**
     * the order pricewindow, which contains kilometer ranges and the price and demandRate of each range
     */
    @SerialName("PriceOrderWindow")
    val priceOrderWindow: List<PriceOrderWindow>?,

    /**
     * the fixed price for the first drop
     */
    @SerialName("CostFirst")
    val costFirst: Double,

    /**
     * number of retailers pick up at the first drop
     */
    @SerialName("NumberFirst")
    val numberFirst: Long,

    /**
     * cost for pick up a bike at the first drop
     */
    @SerialName("CostBike")
    val costBike: Double,

    /**
     * number of bikes to pickup at the first drop
     */
    @SerialName("NumberBike")
    val numberBike: Long,

    /**
     * cost for picking up a child chair at the first drop
     */
    @SerialName("CostChild")
    val costChild: Double,

    /**
     * number of child chairs to pick up at the first drop
     */
    @SerialName("NumberChild")
    val numberChild: Long,

    /**
     * combination of (additionalFirst + additionalBike + additionalChild), (without factor distance); This is already included in the base price price.
     */
    @SerialName("AdditionalPrice")
    val additionalPrice: Double,

    /**
     * type of price calculation, 0 by default
     */
    @SerialName("PriceCalculation")
    val priceCalculationType: Int = 0,

    /**
     * price rate/fee of the pr_fix_price_table
     * will be included in pricing price
     */
    @SerialName("PRFixPriceDiscount")
    val prFixPriceDiscount: Double = 0.0,

    @SerialName("Discounts")
    val discounts: List<Discount>? = null
)
