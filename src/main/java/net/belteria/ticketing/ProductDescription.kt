package net.belteria.ticketing

/**
 * Data class to represent an product description object.
 */
data class ProductDescription(
        val description: String,
        val shortDescription: String,
        val rawDescriptionMap: Map<String, String>? = null,
        val rawShortDescriptionMap: Map<String, String>? = null)
