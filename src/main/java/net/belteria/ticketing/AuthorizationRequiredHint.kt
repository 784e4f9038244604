/*
 * A hint identified by key, with an optional title and text.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationRequiredHint(
    val key: String,
    val title: String? = null,
    val text: String? = null,
)
