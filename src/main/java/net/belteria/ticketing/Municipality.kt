package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * id and name must both appear in the JSON, though name may be null; ticketId may be absent.
 */
@Serializable
data class Municipality(
    val id: Int,
    val name: String?,
    /** The ticket valid in this municipality, as the app chose it. */
    var ticketId: String? = null,
)
