package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.JourneyInfo

/** A ticket as the EFA's tariff server prices it for a request. */
@Serializable
data class TicketDetail(
    val id: String = "",
    val name: String? = null,
    val priceBrutto: Double = 0.0,
    val priceNetto: Double = 0.0,
    val taxPercent: Double? = null,
    val currency: String? = null,
    val priceLevel: String? = null,
    val validFrom: String? = null,
    val validTo: String? = null,
    val timeValidity: String? = null,
    val journeys: List<JourneyInfo>? = null,
    val relationKeys: List<RelationKey> = listOf(),
    val properties: Properties = Properties(),
) {
    /** A product the ticket consists of. */
    @Serializable
    data class TariffProduct(
        val productId: String = "",
    )

    /** The tickets whose units count as one quota (keyed per relation for PRICELEVEL_AND_RELATION). */
    @Serializable
    data class ValidityCondition(
        val type: String? = null,
        val ticketIds: List<String>? = null,
    )

    /**
     * The ticket's optional properties. Every field defaults to null, so a partial block still
     * decodes. A missing block gives Properties(). The default and optional tariff products name
     * the products the ticket is built from. validityCondition names the tickets whose units count
     * as one quota with this one.
     */
    @Serializable
    data class Properties(
        val productId: String? = null,
        val totalUnits: Int? = null,
        val numberOfUnits: Int? = null,
        val validityCondition: ValidityCondition? = null,
        val validityForActivation: String? = null,
        val eavCode: String? = null,
        val priceLevelCode: String? = null,
        val priceLevelPublished: String? = null,
        val priceLevelPrintText: String? = null,
        val travellersIndividuals: String? = null,
        val tariffProductDefault: List<TariffProduct>? = null,
        val tariffProductOption: List<TariffProduct>? = null,
    )
}

/** A relation (route) a ticket is valid on, with its areas. */
@Serializable
data class RelationKey(
    val id: String = "",
    val name: String? = null,
    val areas: List<RelationArea> = listOf(),
    val scopeAreas: List<RelationArea>? = null,
)
