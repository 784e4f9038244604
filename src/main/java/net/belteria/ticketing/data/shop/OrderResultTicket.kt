/*
 * Describes one ticket of an order result as a kotlinx.serialization data class, mapping each
 * PascalCase JSON key onto a Kotlin property through @SerialName, with nested ticket details,
 * shopping cart items and journey entries decoded by their own serializable types.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.JourneyInfo

/**
 * Only Id has no default, so decoding fails when it is absent; any other missing key takes its
 * default, such as -1 for both quotas, empty strings or lists, or null, while an explicit JSON
 * null on a nullable property stays null rather than falling back to the default.
 */
@Serializable
data class OrderResultTicket(
    @SerialName("Id") val id: Long,
    @SerialName("TicketId") val ticketId: String? = "",
    @SerialName("TicketName") val ticketName: String? = "",
    @SerialName("Refunded") val refunded: Boolean? = false,
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("Refund") val refund: Double? = 0.0,
    @SerialName("ValidFrom") val validFrom: String? = "",
    @SerialName("ValidTo") val validTo: String? = "",
    @SerialName("AllowedQuota") val allowedQuota: Int? = -1,
    @SerialName("UsedQuota") val usedQuota: Int? = -1,
    @SerialName("PriceLevel") val priceLevel: String? = "",
    @SerialName("TicketType") val ticketType: TicketType? = null,
    @SerialName("AboSubType") val aboSubType:AboSubType? = null,
    @SerialName("TicketClass") val ticketClass: String? = "",
    @SerialName("EavCode") val eavCode: String? = "",
    @SerialName("Tariff") val tariff: String? = "",
    @SerialName("Details") val details: List<OrderResultTicketDetail>? = emptyList(),
    @SerialName("ProductNumber") val productNumber: String? = "",
    @SerialName("Canceled") val canceled: Boolean? = false,
    @SerialName("AuthorizationNumber") val authorizationNumber: String? = "",
    @SerialName("ActivationFrom") val activationFrom: String? = null,
    @SerialName("ActivationUntil") val activationUntil: String? = null,
    @SerialName("ValidityModel") val validityModel: ValidityModel? = null,
    @SerialName("ShoppingCart") val shoppingCart: List<OrderResultShoppingCartItem> = emptyList(),
    @SerialName("Journey") val journey: List<JourneyInfo>? = null
)
