package net.belteria.gisprovider.stops

/**
 * An area (platform, entrance) of a stop.
 */
data class Area(
    val id: String,
    val name: String,
)
