package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.StopTariff

/** EFA answer: the tariffs a stop belongs to. */
class StopTariffRequest {
    /**
     * A missing stopTariffs key decodes to null, not to an empty list.
     */
    @Serializable
    data class Response(
        val stopTariffs: List<StopTariff>? = null,
    )
}
