package net.belteria.gisprovider

/**
 * The GIS data (stops, beacons) that a tracking controller works with.
 */
interface GisProvider
