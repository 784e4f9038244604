/*
 * Holds one product form's data as a serializable record and converts it to and from JSON text.
 * Both toJson and fromJson use the shared jsonTicketingParserEncodingDefaults instance with this
 * class's generated serializer.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional. Decoding
 * "{}" yields a form built from these defaults, for example price -1.0 and useQuota 1.
 */
@Serializable
data class DefaultProductDataForm(
    override val priceLevel: String = "",
    override val relationKeys: List<RelationKey> = listOf(),
    override val price: Double = -1.0,
    override val efaId: String = "",
    override val tariff: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val originStop: TicketStop? = null,
    override val destinationStop: TicketStop? = null,
    override val areaNumber: String = "",
    override val useQuota: Int = 1,
    override val passengerCount: Int = 1,
    override val eavCode: String = "",
    override val productNumber: String = "",
    override val zones: List<String> = listOf(),
    override val originZone: String? = "",
    override val targetZone: String? = "",
    override val ticketName: String? = "",
    override val areaRestriction: String? = null,
    override val journeys: List<JourneyInfo>? = null,
    override val deliveryTypes: List<DeliveryType>? = null
) : ProductDataForm() {
    override fun toJson(): String {
        return jsonTicketingParserEncodingDefaults.encodeToString(DefaultProductDataForm.serializer(), this)
    }

    companion object {
        /**
         * Catches every Throwable, so malformed text, a wrong value type or any other decoding
         * failure ends in null instead of an exception. Callers must check for null.
         */
        fun fromJson(str: String): DefaultProductDataForm? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(DefaultProductDataForm.serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
