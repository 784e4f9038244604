/*
 * Declares the fields every product description must supply: price and price level, validity
 * strings, stops, zones, relations and delivery types. Each subclass implements toJson itself,
 * since the base holds no state or logic. Callers read products only through these abstract
 * members.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.JourneyInfo

/** The data that describes a product from outside the product list (a trip result, a form). */
@Serializable
abstract class ProductDataForm {
    abstract val priceLevel: String
    /**
     * Non-null, unlike journeys and deliveryTypes, so every implementer must return a list, even
     * an empty one.
     */
    abstract val relationKeys: List<RelationKey>
    abstract val price: Double
    abstract val efaId: String
    abstract val tariff: String
    abstract val validFrom: String
    abstract val validTo: String
    abstract val originStop: TicketStop?
    abstract val destinationStop: TicketStop?
    abstract val areaNumber: String
    abstract val useQuota: Int
    abstract val passengerCount: Int
    abstract val eavCode: String
    abstract val productNumber: String
    abstract val zones: List<String>
    abstract val originZone: String?
    abstract val targetZone: String?
    abstract val ticketName: String?
    abstract val areaRestriction: String?
    abstract val journeys: List<JourneyInfo>?
    abstract val deliveryTypes: List<DeliveryType>?

    abstract fun toJson(): String
}
