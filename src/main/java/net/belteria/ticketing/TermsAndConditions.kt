/*
 * Terms identified by key, with an optional title, text and links.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TermsAndConditions(
    val key: String,
    val title: String? = null,
    val text: String? = null,
    val links: List<Link>? = null,
)
