package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TariffRegion

/** EFA answer: the tariff regions of a relation or line net. */
class TariffScopeRequest {
    /**
     * A missing tariffRegions key decodes to null, not to an empty list.
     */
    @Serializable
    data class Response(
        val tariffRegions: List<TariffRegion>? = null,
    )
}
