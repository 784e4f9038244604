package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.Link

/** One terms entry of a product list, keyed by its name there. */
@Serializable
data class TermsAndConditionsEntry(
    @SerialName("Title") val title: String? = null,
    @SerialName("Text") val text: String? = null,
    @SerialName("Links") val links: List<Link>? = null,
)
