package net.belteria.tracking.util

/** The version of the GIS data, as the GIS provider reads it. */
typealias DataVersion = net.belteria.gisprovider.DataVersion
