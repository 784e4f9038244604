package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

/** One variant of a product (a price level, an area, a passenger type) with its own price. */
@Serializable
data class ChildProduct(
    val efaId: String = "",
    val name: String = "",
    val description: String = "",
    val shortDescription: String = "",
    val rawDescriptionMap: Map<String, String>? = null,
    val rawShortDescriptionMap: Map<String, String>? = null,
    var price: Price? = null,
    val ticketDetail: TicketDetail? = null,
    val areaNumber: String = "",
    val priceLevels: List<PriceLevel> = listOf(),
    val parkingPlace: String = "",
    val passengerType: String = "",
    val passengerCount: Int = 1,
    val useQuota: Int = 1,
    val configurableOptions: List<ProductOption> = listOf(),
    val customOptions: List<ProductOption> = listOf(),
    val jpOnly: Boolean = false,
    var quotaPurchaseInfo: QuotaPurchaseInfo? = null,
    var remainingQuota: Int = -1,
)
