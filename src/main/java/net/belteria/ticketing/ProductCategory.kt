package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Data class to represent a Product Category
 *
 * @param sort the order in which categories should be listed
 * @param tariff the internal name of the tariff
 * @param tariffDisplay the given name of the tariff
 * @param description the description of the tariff
 * @param name the name of the category
 * @param infoLink links providing additional information about the tariff
 */
@Serializable
data class ProductCategory(val sort: Int? = -1,
                           val tariff: String? = "",
                           val tariffDisplay: String? = "",
                           val description: String? = "",
                           val name: String? = "",
                           val infoLink: Map<String, String>? = null)
