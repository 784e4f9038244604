/*
 * Serializes an authority's entity id, redirect URL and keyed display names to a JSON object using
 * the shared ticketing parser configuration.
 */
package net.belteria.ticketing.api

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
public class FederatedActivationAuthority(
    public val entityId: String,
    public val redirectUrl: String,
    public val displayNames: Map<String, String>
) {
    public fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }
}
