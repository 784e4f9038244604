package net.belteria.navigation.util

/**
 * Result of a distance calculation.
 * Contains the distance and the indices of the coordinates it refers to.
 */
internal data class DistanceResult(
	val distance: Double,
	val fromCoordIdx: Int,
	val toCoordIdx: Int,
)
