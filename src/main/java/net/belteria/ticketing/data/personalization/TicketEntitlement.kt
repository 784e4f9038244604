/*
 * Models an entitlement record from the personalization server and the annotation JSON it carries
 * as a plain string. TicketEntitlement keeps the annotation raw. extractedAnnotationText parses it
 * with the nonstrict Json instance into Annotation each time it is read. Annotation's TicketData
 * goes through AnnotationTicketDataSerializer, so incomplete ticket data becomes null rather than
 * a parse failure. toAnnotationTicketData maps upload data into that same model.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.api.EntitlementUploadData

/**
 * Converts [EntitlementUploadData.TicketData] to [AnnotationTicketData].
 */
fun EntitlementUploadData.TicketData.toAnnotationTicketData(): AnnotationTicketData {
    // Copies key, name and tariff field for field, without any checks.
    return AnnotationTicketData(
        key = this.key,
        name = this.name,
        tariff = this.tariff,
    )
}

/**
 * A proof of entitlement (student card, pass) stored at the personalization server, with the
 * tickets it entitles to and when.
 */
@Serializable
data class TicketEntitlement(
    @SerialName("ID") val id: Long? = null,
    @SerialName("UserID") val userId: Long? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("Created") val created: DateTime? = null,
    @SerialName("Annotation") val annotation: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("EligibleFrom") val eligibleFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    @SerialName("EligibleUntil") val eligibleUntil: DateTime? = null,
    @SerialName("Approved") val approved: Boolean? = null,
    @SerialName("Usage") val usage: Int? = null,
    @SerialName("Status") val status: Status? = null,
    @SerialName("Ticket") val tickets: List<PersonalizationTicket> = listOf(),
    @SerialName("Document") val document: String? = null,
    @SerialName("EntitlementDocument") val entitlementDocument: List<EntitlementDocument>? = null,
    val documents: List<String> = listOf(),
) {
    /** The value the proof was uploaded with (see [Annotation]), or null. */
    val extractedAnnotationText: String?
        get() = annotation?.let {
            // runCatching turns any parse failure into null, so a malformed annotation gives null
            // rather than throwing. The next step prefers ProductCode and falls back to Gender,
            // e.g. {"Gender":"f"} gives "f".
            runCatching { jsonNonstrict.decodeFromString(Annotation.serializer(), it) }.getOrNull()
        }?.let { it.productCode ?: it.gender }

    /**
     * Constants are matched by name, so the server's Status strings must read exactly Pending,
     * Approved or Rejected.
     */
    @Serializable
    enum class Status {
        Pending,
        Approved,
        Rejected,
    }

    /**
     * If Document is missing from the JSON, it decodes to an empty string.
     */
    @Serializable
    data class EntitlementDocument(
        @SerialName("Document") val document: String = "",
    )
}

/** The metadata uploaded with an entitlement proof. */
@Serializable
data class Annotation(
    @SerialName("MediaType") val mediaType: String? = null,
    @SerialName("Gender") val gender: String? = null,
    @SerialName("ProductCode") val productCode: String? = null,
    @Serializable(with = AnnotationTicketDataSerializer::class)
    @SerialName("TicketData") val ticketData: AnnotationTicketData? = null,
)
