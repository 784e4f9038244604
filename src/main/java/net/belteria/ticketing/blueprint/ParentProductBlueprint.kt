/*
 * Maps one parent product record from JSON onto Kotlin properties, with each JSON key set by its
 * SerialName. Child products are decoded as a nested list of ChildProductBlueprint. Category,
 * option and payment-method-blacklist sections stay as raw JsonObject or JsonArray values for
 * later reading. Timestamps go through ISO8601DateTimeSerializer, and description texts go through
 * DescriptionSerializer into string maps. The class extends ProductBlueprint and supplies its
 * efaId, name, description, shortDescription and jpOnly values.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only validFrom has no default, so decoding fails when "ProductValidFrom" is absent, while every
 * other missing key takes its default, for example sort -1 and totalCredit 1. For nullable fields
 * such as preSale or totalCredit, an explicit JSON null still decodes to null rather than to the
 * default.
 */
@Serializable
data class ParentProductBlueprint(
    @SerialName("AreaRestriction") val areaRestriction: String? = null,
    @SerialName("Sort") val sort: Int = -1,
    @SerialName("Tariff") val tariff: String = "",
    @SerialName("TariffDisplay") val tariffDisplay: String = "",
    @SerialName("ProductValidFrom") @Serializable(ISO8601DateTimeSerializer::class) val validFrom: DateTime,
    @SerialName("ProductValidUntil") @Serializable(ISO8601DateTimeSerializer::class) val validUntil: DateTime? = null,
    @SerialName("Selection") @Serializable(ISO8601DateTimeSerializer::class) val selection: DateTime? = null,
    @SerialName("ProductChild") val childProducts: List<ChildProductBlueprint> = emptyList(),
    @SerialName("ProductCategory") val productCategoryBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsRequired") val customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional") val customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("ConfigurableOptions") val configurableOptionsBlueprint: JsonObject? = null,
    @SerialName("PreSale") val preSale: String? = "",
    @SerialName("TotalCredit") val totalCredit: Int? = 1,
    @SerialName("EfaId") override val efaId: String? = "",
    @SerialName("Description") @Serializable(DescriptionSerializer::class) override val description: Map<String, String>? = null,
    @SerialName("Name") override val name: String? = "",
    @SerialName("ShortDescription") @Serializable(DescriptionSerializer::class) override val shortDescription: Map<String, String>? = null,
    @SerialName("ProductHidden") val productHidden: Boolean = false,
    @SerialName("JpOnly") override val jpOnly: Boolean = false,
    @SerialName("BestSelling") val isBestSelling: Boolean = false,
    @SerialName("AuthorizationRequired") @Serializable(AuthorizationSerializer::class) val authorizationRequired: Authorization? = null,
    @SerialName("PaymentMethodBlacklist") val paymentMethodBlacklist: JsonArray? = null,
    @SerialName("ExternalPurchase") val externalPurchase: Boolean? = null,
    @SerialName("TermsAndConditions") val termsAndConditions: Map<String, TermsAndConditionsEntry>? = null,
    @SerialName("GuestOrderQualified") val guestOrderQualified: GuestOrderQualified? = null
) : ProductBlueprint()
