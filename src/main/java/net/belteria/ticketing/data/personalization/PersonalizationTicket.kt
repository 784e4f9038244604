package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/** A ticket (favourite or saved external product) stored at the personalization server. */
@Serializable
data class PersonalizationTicket(
    @SerialName("ID") val id: Long? = null,
    @SerialName("UserID") val userId: Long? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("Created") val created: DateTime? = null,
    @SerialName("Usage") val usage: Int? = null,
    @SerialName("Key") val key: String? = null,
    @SerialName("Name") val name: String? = null,
    @SerialName("Tariff") val tariff: String? = null,
    @SerialName("PriceLevel") val priceLevel: String? = null,
    @SerialName("AreaNumber") val areaNumber: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("ValidFrom") val validFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("ValidUntil") val validUntil: DateTime? = null,
    @SerialName("Product") val product: String? = null,
    @SerialName("TicketProperty") val ticketProperties: List<TicketProperty> = listOf(),
)

/** A key/value property of a [PersonalizationTicket]. */
@Serializable
data class TicketProperty(
    @SerialName("ID") val id: Long? = null,
    @SerialName("TicketID") val ticketId: Long? = null,
    @SerialName("Key") val key: String? = null,
    @SerialName("Value") val value: String? = null,
)
