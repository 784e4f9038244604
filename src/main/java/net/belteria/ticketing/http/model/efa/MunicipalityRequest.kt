package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.Municipality

/** EFA answer: the municipalities of a tariff. */
class MunicipalityRequest {
    /**
     * The list is null when the answer has no municipalities field.
     */
    @Serializable
    data class Response(
        val municipalities: List<Municipality>? = null,
    )
}
