package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.ZoneInfo

/** EFA answer: the fare zones of a stop, per instance. */
class StopZoneRequest {
    /**
     * Every field defaults to null, so a missing key decodes instead of failing.
     */
    @Serializable
    data class Response(
        val instances: List<Instance>? = null,
    )

    /**
     * Zones are nested per instance; a caller has to flatten the instances itself.
     */
    @Serializable
    data class Instance(val zoneInfos: List<ZoneInfo>? = null)
}
