/*
 * Holds a decoded reply for an origin–destination query: each end with its zones grouped by
 * authority, plus the tickets offered, each with its price level and zones.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage

/**
 * Only the EFAResponse fields have defaults, so input without origin, destination or tickets fails
 * to decode, while missing error, serverInfo, messages or version fall back.
 */
@Serializable
data class RelationsForOrigDestResponse(
    val origin: OrigDest,
    val destination: OrigDest,
    val tickets: List<Ticket>,

    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = "",
) : EFAResponse {
    @Serializable
    data class OrigDest(
        val id: String,
        val zoneInformation: List<ZoneInformation>,
    )

    @Serializable
    data class ZoneInformation(
        val authority: String,
        val zones: List<String>,
    )

    @Serializable
    data class Ticket(
        val priceLevel: String,
        val ticket: net.belteria.efa.model.Ticket,
        val zones: List<Zone> = emptyList(),
    )

    @Serializable
    data class Zone(val id: String, val name: String)
}
