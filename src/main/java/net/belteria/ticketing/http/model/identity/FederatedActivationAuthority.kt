/*
 * Serializable authority holding an entity ID and its display names, read from the EntityId and
 * DisplayNames keys.
 */
package net.belteria.ticketing.http.model.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FederatedActivationAuthority(
    @SerialName("EntityId") val entityId: String,
    @SerialName("DisplayNames") val displayNames: List<AuthorityDisplayName>
)
