package net.belteria.ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TermsAndConditions(
    val key: String,
    val title: String? = null,
    val text: String? = null,
    val links: List<Link>? = null,
)

/** One terms entry of a product list, keyed by its name there. */
@Serializable
data class TermsAndConditionsEntry(
    @SerialName("Title") val title: String? = null,
    @SerialName("Text") val text: String? = null,
    @SerialName("Links") val links: List<Link>? = null,
)
