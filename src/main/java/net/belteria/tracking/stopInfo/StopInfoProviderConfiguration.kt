package net.belteria.tracking.stopInfo

/**
 * Whether stops are looked up from the GIS data around each position.
 */
data class StopInfoProviderConfiguration(
    val enabled: Boolean,
)
