package net.belteria.tracking.stopInfo

/**
 * Whether the entrances of stations (stop areas marked as entries) count as stops found, beside
 * the platforms and stops of the GIS data.
 */
data class StopInfoProviderConfiguration(
    val includeEntries: Boolean,
)
