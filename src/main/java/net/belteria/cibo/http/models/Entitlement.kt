/*
 * Groups the entitlement reply model as Entitlement.Response; both Boolean fields lack defaults,
 * so decoding fails if either is missing.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Entitlement {
    @Serializable
    data class Response(
            @SerialName("HasEntitlement") val hasEntitlement: Boolean,
            @SerialName("IsLastCheckOutByBackend") val isLastCheckOutByBackend: Boolean
    )
}
