package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model of data to save as metadata of a ticket entitlement.
 *
 * @property key Type of the ID.
 * @property name The ID.
 * @property tariff The type of ticket the ID represents.
 */
@Serializable
data class AnnotationTicketData(
    @SerialName("Key")
    val key: String,
    @SerialName("Name")
    val name: String,
    @SerialName("Tariff")
    val tariff: String
)
