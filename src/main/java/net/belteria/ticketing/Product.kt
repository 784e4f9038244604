/*
 * Defines the ticket product record that the app decodes from and encodes to JSON, always through
 * the shared jsonTicketingParserEncodingDefaults parser. Most fields are read-only data, but
 * actualPrice, mainTicketDetail, activeChildProduct, isFavourite, selectedChild and
 * customProperties can be changed after decoding. The source field takes one of the two Source_
 * constants.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.data.TicketDetail

/**
 * The four list fields without defaults (the three option lists and childProducts) must be present
 * in the JSON, or decoding fails.
 */
@Serializable
data class Product(
    val tariff: String? = "",
    val tariffDisplay: String? = "",
    val efaId: String = "",
    val description: String = "",
    val rawDescriptionMap: Map<String,String>? = null,
    val name: String = "",
    val shortDescription: String = "",
    val rawShortDescriptionMap: Map<String,String>? = null,
    val isHidden: Boolean = false,
    val fromPrice: Price? = null, // minimum price
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption>,
    val customRequiredOptions: List<ProductOption>,
    val customOptionalOptions: List<ProductOption>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail : TicketDetail? = null,
    var activeChildProduct : ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct?=null,
    val ticketDependencies: List<TicketDependency>? = null,
    val bonusTickets: List<TicketDependency>? = null,
    /**@see Source_DirectPurchase, @see Source_FromJP */
    val source: Int = Source_DirectPurchase,
    val areaRestriction: String? = null,
    val jpOnly: Boolean = false,
    val isBestSelling: Boolean = false,
    val paymentMethodBlacklist: List<Int>? = null,
    val termsAndConditions: List<TermsAndConditions>? = null,
    val authorizationRequiredHints: List<AuthorizationRequiredHint>? = null,
    val guestOrderConfiguration: GuestOrderConfiguration? = null,
) {
    companion object {

        /**
         * Decodes as a nullable type, so a JSON null returns null while malformed JSON throws.
         */
        fun fromJson(str: String): Product? {
            return jsonTicketingParserEncodingDefaults.decodeFromString<Product?>(str)
        }

        /**
         * Encodes the list as one JSON array; an empty list gives "[]".
         */
        fun toJson(products: List<Product>): String {
            return jsonTicketingParserEncodingDefaults.encodeToString(products)
        }
        /**This product is directly available in the app
         * @see Source_FromJP */
        const val Source_DirectPurchase = 0
        /**This product is purchased via JP
         * @see Source_DirectPurchase */
        const val Source_FromJP = 1
    }

    // Declared in the body, so it is left out of equals, hashCode, copy and componentN, though it
    // is still serialized.
    var customProperties: JsonObject = JsonObject(emptyMap())

    fun toJson(): String {
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }

    // The result is ordered configurable, then required, then optional options; duplicates are
    // kept.
    internal fun allProductOptions() =
        listOf(configurableOptions, customRequiredOptions, customOptionalOptions).flatten()
}
