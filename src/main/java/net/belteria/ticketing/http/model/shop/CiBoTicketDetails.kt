/*
 * Holds the ticket-detail data the ticketing server returns, as one top-level record with nested
 * kotlinx.serialization models. A ticket carries a list of trips, and each trip carries per-tariff
 * percentage entries plus separate passenger lists for adults, children and bikes. Each passenger
 * entry in turn lists the caps applied to it. Both trips and passenger entries decode their common
 * options through CommonOptionServerSerializer instead of the default list serializer. toJson
 * writes the whole tree back out with the shared jsonTicketingParser.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.data.shop.CommonOption

/**
 * Top-level ticket record decoded from the server's capitalised JSON keys. Non-nullable properties
 * without a default, such as Trips or Price, must be present in the input or decoding throws.
 * Voucher is the only ticket-level amount that may be absent.
 */
@Serializable
data class CiBoTicketDetails(
  @SerialName("ID") val id: Long,
  @SerialName("Origin") val origin: String,
  @SerialName("Departure") val departure: String,
  @SerialName("Destination") val destination: String,
  @SerialName("Arrival") val arrival: String,
  @SerialName("Price") val price: Double,
  @SerialName("Refund") val refund: Double,
  /**
   * If missing in server response, defaults to 0.0.
   */
  @SerialName("Voucher") val voucher: Double = 0.0,
  @SerialName("Trips") val trips: List<Trip>
) {

  /**
   * One trip of the ticket. If CommonOptions is absent, commonOptions stays null, which is
   * distinct from an explicit empty list. FixedRate and WorkingPrice fall back to 0.0, while
   * BasePrice, the trip-cap amounts and all three passenger lists are required.
   */
  @Serializable
  data class Trip(
    @SerialName("TimeOrigin") val timeOrigin: String,
    @SerialName("StopOrigin") val stopOrigin: String,
    @SerialName("StopNameOrigin") val stopNameOrigin: String,
    @SerialName("TimeDestination") val timeDestination: String,
    @SerialName("StopDestination") val stopDestination: String,
    @SerialName("StopNameDestination") val stopNameDestination: String,
    @SerialName("JourneyTariff") val journeyTariff: String,
    @SerialName("JourneyTariffOrigin") val journeyTariffOrigin: String,
    @SerialName("ServiceClass") val serviceClass: Int,
    @SerialName("CommonOptions") @Serializable(with = CommonOptionServerSerializer::class) val commonOptions: List<CommonOption>? = null,
    @SerialName("DiscountCard") val discountCard: String? = null,
    /**
     * If missing, defaults to 0.0.
     */
    @SerialName("FixedRate") val fixedRate: Double = 0.0,
    @SerialName("BasePrice") val basePrice: Double,
    /**
     * If missing, defaults to 0.0.
     */
    @SerialName("WorkingPrice") val workingPrice: Double = 0.0,
    @SerialName("PeriodOfValidity") val periodOfValidity: Long,
    @SerialName("LinearDistance") val linearDistance: Double,
    @SerialName("DurationOfTrip") val durationOfTrip: Long,
    @SerialName("TripPricePercentage") val tripPricePercentage: List<TripPricePercentage>,
    @SerialName("PriceWithoutTripCap") val priceWithoutTripCap: Double,
    /**
     * Optional, defaults to null.
     */
    @SerialName("TripCapType") val tripCapType: String? = null,
    @SerialName("TripCapPrice") val tripCapPrice: Double,
    @SerialName("PriceWithTripCap") val priceWithTripCap: Double,
    @SerialName("Adults") val adults: List<PassengerInfo>,
    @SerialName("Children") val children: List<PassengerInfo>,
    @SerialName("Bikes") val bikes: List<PassengerInfo>,
    @SerialName("PRReduction") val prReduction: Boolean,
  )

  /**
   * One entry of a trip's TripPricePercentage list, pairing a tariff with its per-kilometre price
   * and a percentage, all required.
   */
  @Serializable
  data class TripPricePercentage(
    @SerialName("Tariff") val tariff: String,
    @SerialName("KmPrice") val kmPrice: Double,
    @SerialName("Percent") val percent: Double,
  )

  /**
   * Shared shape for the adult, child and bike entries of a trip. A missing AppliedCaps yields an
   * empty list rather than null. A missing CommonOptions yields null, and a missing ExtraCosts
   * yields 0.0.
   */
  @Serializable
  data class PassengerInfo(
    @SerialName("Number") val number: Int,
    /**
     * If missing, defaults to 0.0.
     */
    @SerialName("ExtraCosts") val extraCosts: Double = 0.0,
    @SerialName("AppliedCaps") val appliedCaps: List<AppliedCap> = listOf(),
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
    @SerialName("CommonOptions") @Serializable(with = CommonOptionServerSerializer::class) val commonOptions: List<CommonOption>? = null
  )

  /**
   * One cap listed in a passenger entry's AppliedCaps; all five fields are required when an entry
   * is present.
   */
  @Serializable
  data class AppliedCap(
    @SerialName("Name") val name: String,
    @SerialName("SumBefore") val sumBefore: Double,
    @SerialName("TimeType") val timeType: String,
    @SerialName("Limit") val limit: Double,
    @SerialName("LimitReached") val limitReached: Boolean,
  )

  /**
   * Serialises this record, including nested trips and passengers, with the shared parser. Whether
   * default-valued fields appear in the output depends on that parser's configuration.
   */
  fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
}
