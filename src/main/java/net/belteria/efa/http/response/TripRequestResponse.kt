package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Journey

/**
 * The trips found; none when the answer carries no journeys.
 */
@Serializable
data class TripRequestResponse(
    val journeys: List<Journey> = emptyList(),

    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = "",
) : EFAResponse
