package net.belteria.ticketing.api

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.personalization.TicketEntitlementFileType

/** Images of an entitlement proof to upload, with what they prove and for which ticket. */
@Serializable
data class EntitlementUploadData(
    val images: List<Image>,
    val annotationValue: String? = null,
    val ticket: TicketData? = null,
) {
    /** One image, Base64-encoded. */
    @Serializable
    data class Image(
        val data: String,
        val mimeType: TicketEntitlementFileType,
    )

    /** The ticket the proof is for. */
    @Serializable
    data class TicketData(
        val key: String,
        val name: String,
        val tariff: String,
    )
}
