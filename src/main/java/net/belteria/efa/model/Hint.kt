/*
 * Serializable hint record whose fields are all nullable and default to null, so absent keys still
 * deserialize.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Hint(
    val content: String? = null,
    val providerCode: String? = null,
    val type: String? = null,
    val properties: Properties? = null
) {
    /**
     * Nested properties carry only an optional subnet.
     */
    @Serializable
    data class Properties(
        val subnet: String? = null
    )
}
