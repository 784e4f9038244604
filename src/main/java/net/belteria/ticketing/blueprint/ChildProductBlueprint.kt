package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A child product (variant) of a product in a product list. */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId") override val efaId: String? = "",
    @SerialName("Description") @Serializable(DescriptionSerializer::class) override val description: Map<String, String>? = null,
    @SerialName("Name") override val name: String? = "",
    @SerialName("ShortDescription") @Serializable(DescriptionSerializer::class) override val shortDescription: Map<String, String>? = null,
    @SerialName("JpOnly") override val jpOnly: Boolean = false,
    @SerialName("Price") val price: Double? = null,
    @SerialName("PriceLevels") val priceLevels: List<String?>? = null,
    @SerialName("ParkingPlace") val parkingPlace: List<String>? = null,
    @SerialName("PassengerType") val passengerType: List<String>? = null,
    @SerialName("Persons") val persons: List<Int>? = null,
    @SerialName("CustomOptionsRequired") val customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional") val customOptionsOptionalBlueprint: JsonObject? = null,
) : ProductBlueprint()
