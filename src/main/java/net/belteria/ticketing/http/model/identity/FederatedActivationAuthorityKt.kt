/*
 * Maps an authority to the API model, building its federation URL from baseUrl and keying display
 * names by language; when a language repeats, the last name wins.
 */
@file:JvmName("FederatedActivationAuthorityKt")

package net.belteria.ticketing.http.model.identity

fun FederatedActivationAuthority.convert(baseUrl: String): net.belteria.ticketing.api.FederatedActivationAuthority =
    net.belteria.ticketing.api.FederatedActivationAuthority(
        entityId,
        "$baseUrl/Federate?entityId=$entityId",
        displayNames
            .associate { Pair(it.language, it.name) }
    )
