/*
 * Models a ticket's price breakdown as nested serializable data classes and converts it to and
 * from JSON through a shared `json` instance that is not created here. A ticket holds its trips
 * and optional discounts. Each Trip holds per-category PassengerInfo lists, which in turn hold
 * AppliedCap entries, and each Trip also holds TripPricePercentage entries. Every property is
 * bound to a capitalized JSON key with @SerialName, so renaming a Kotlin property leaves the wire
 * format unchanged. No prices are computed here: values are carried exactly as decoded.
 */
package net.belteria.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults (Voucher and Discounts) may be absent from the input. The other
 * properties have no default, so decoding fails when any of their keys is missing.
 */
@Serializable
data class CiBoTicketDetails(
    @SerialName("ID")
    val id: Long,
    @SerialName("Origin")
    val origin: String,
    @SerialName("Departure")
    val departure: String,
    @SerialName("Destination")
    val destination: String,
    @SerialName("Arrival")
    val arrival: String,
    @SerialName("Price")
    val price: Double,
    @SerialName("Refund")
    val refund: Double,
    @SerialName("Voucher")
    val voucher: Double = 0.0,
    @SerialName("Trips")
    val trips: List<Trip>,
    @SerialName("Discounts")
    val discounts: List<Discount>? = null
) {
    /**
     * Decoding sits in the companion so callers can parse without an instance. toJson is its
     * reverse and uses the same `json` instance, so a ticket encoded by toJson is meant to be read
     * back by fromJson.
     */
    companion object {

        /**
         * Creates a CiBoTicketDetails object from its JSON counterpart, or null if parsing fails.
         */
        fun fromJson(str: String): CiBoTicketDetails? {
            // runCatching turns any exception from decoding, such as malformed text or a missing
            // required key, into null. Callers therefore see a failure only as a null result and
            // never learn its cause.
            return runCatching {
                json.decodeFromString(serializer(), str)
            }.getOrNull()
        }

    }

    /**
     * Provides the CiBoTicketDetails in JSON format
     */
    fun toJson(): String = json.encodeToString(CiBoTicketDetails.serializer(), this)

    /**
     * One leg of the ticket. Adults, Children and Bikes each hold a list of PassengerInfo.
     * CommonOptions is read and written by CommonOptionServerSerializer rather than the default
     * list serializer, and both the list and its elements are nullable.
     */
    @Serializable
    data class Trip(
        @SerialName("TimeOrigin")
        val timeOrigin: String,
        @SerialName("StopOrigin")
        val stopOrigin: String,
        @SerialName("StopNameOrigin") val stopNameOrigin: String,
        @SerialName("TimeDestination") val timeDestination: String,
        @SerialName("StopDestination") val stopDestination: String,
        @SerialName("StopNameDestination") val stopNameDestination: String,
        @SerialName("JourneyTariff") val journeyTariff: String,
        @SerialName("JourneyTariffOrigin") val journeyTariffOrigin: String,
        @SerialName("ServiceClass") val serviceClass: Int,

        @SerialName("CommonOptions")
        @Serializable(with = CommonOptionServerSerializer::class)
        val commonOptions: List<CommonOption?>? = null,
        @SerialName("DiscountCard") val discountCard: String? = null,
        @SerialName("FixedRate") val fixedRate: Double = 0.0,
        @SerialName("BasePrice") val basePrice: Double,
        @SerialName("WorkingPrice") val workingPrice: Double = 0.0,
        @SerialName("PeriodOfValidity") val periodOfValidity: Long,
        @SerialName("LinearDistance") val linearDistance: Double,
        @SerialName("DurationOfTrip") val durationOfTrip: Long,

        @SerialName("TripPricePercentage") val tripPricePercentage: List<TripPricePercentage>,

        @SerialName("PriceWithoutTripCap") val priceWithoutTripCap: Double,
        @SerialName("TripCapType") val tripCapType: String? = null,
        @SerialName("TripCapPrice") val tripCapPrice: Double,
        @SerialName("PriceWithTripCap") val priceWithTripCap: Double,


        @SerialName("Adults") val adults: List<PassengerInfo>,
        @SerialName("Children") val children: List<PassengerInfo>,
        @SerialName("Bikes") val bikes: List<PassengerInfo>,
        @SerialName("PRReduction") val prReduction: Boolean,
    )

    /**
     * Pricing data for one passenger group of a trip. The Community, Authority and Country pairs
     * each store a cap beside a SumBefore value, with separate SumBefore values for first class.
     * PartialTripProductNumber is nullable but has no default.
     */
    @Serializable
    data class PassengerInfo(
        @SerialName("Number") val number: Int,
        @SerialName("ExtraCosts") val extraCosts: Double = 0.0,
        @SerialName("AppliedCaps") val appliedCaps: List<AppliedCap> = emptyList(),
        @SerialName("CommunityCap") val communityCap: Double,
        @SerialName("CommunitySumBefore") val communitySumBefore: Double,
        @SerialName("AuthorityCap") val authorityCap: Double,
        @SerialName("AuthoritySumBefore") val authoritySumBefore: Double,
        @SerialName("CountryCap") val countryCap: Double,
        @SerialName("CountrySumBefore") val countrySumBefore: Double,
        @SerialName("PartialTripPrice") val partialTripPrice: Double,
        @SerialName("Percent") val percent: Double,
        @SerialName("PartialTripProductNumber") val partialTripProductNumber: String?,
        @SerialName("PartialTripNRWCapUsed") val partialTripNRWCapUsed: Boolean,
        @SerialName("CommunitySumBeforeFirstClass") val communitySumBeforeFirstClass: Double,
        @SerialName("AuthoritySumBeforeFirstClass") val authoritySumBeforeFirstClass: Double,
        @SerialName("CountrySumBeforeFirstClass") val countrySumBeforeFirstClass: Double,
        @SerialName("CommonOptions")
        @Serializable(with = CommonOptionServerSerializer::class)
        val commonOptions: List<CommonOption?>? = null
    )

    /**
     * A named limit with its SumBefore value. LimitReached is stored as decoded and is not derived
     * here from Limit and SumBefore.
     */
    @Serializable
    data class AppliedCap(
        @SerialName("Name")
        val name: String,
        @SerialName("SumBefore")
        val sumBefore: Double,
        @SerialName("TimeType")
        val timeType: String,
        @SerialName("Limit")
        val limit: Double,
        @SerialName("LimitReached")
        val limitReached: Boolean,
    )

    /**
     * A per-tariff share of a trip, pairing a KmPrice with a Percent. This class performs no
     * arithmetic on either value.
     */
    @Serializable
    data class TripPricePercentage(
        @SerialName("Tariff") val tariff: String,
        @SerialName("KmPrice") val kmPrice: Double,
        @SerialName("Percent") val percent: Double,
    )

}
