package net.belteria.ticketing.data.personalization

import net.belteria.ticketing.api.EntitlementUploadData

/**
 * Converts [EntitlementUploadData.TicketData] to [AnnotationTicketData].
 */
fun EntitlementUploadData.TicketData.toAnnotationTicketData(): AnnotationTicketData {
    // Fields are copied one to one, so this mapping can never produce a null result.
    return AnnotationTicketData(
        key = this.key,
        name = this.name,
        tariff = this.tariff,
    )
}
