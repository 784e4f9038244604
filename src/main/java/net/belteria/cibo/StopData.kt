package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.common.geo.Coordinate

/** The stops the library knows (stops.json beside this class): position and tariff networks. */
internal object StopData {
    @Serializable
    data class Entry(val name: String, val globalId: String, val lat: Double, val lon: Double, val nets: List<String>) {
        val coordinate get() = Coordinate(lat, lon)
        val stop get() = Stop(name = name, globalId = globalId, lat = lat, lon = lon)
    }

    /**
     * The stops are read and parsed once, on first use.
     */
    val entries: List<Entry> by lazy {
        // A missing stops.json throws a NullPointerException here, on first access.
        val text = StopData::class.java.getResourceAsStream("stops.json")!!.use { it.readBytes().decodeToString() }
        json.decodeFromString(ListSerializer(Entry.serializer()), text)
    }

    /** The stops within [radius] metres of [position], nearest first. */
    fun near(position: Coordinate, radius: Double): List<Entry> =
        entries.map { it to it.coordinate.distance(position) }.filter { it.second <= radius }.sortedBy { it.second }.map { it.first }

    /**
     * An unknown global id gives no networks rather than failing. Only the first entry with that
     * id counts.
     */
    fun nets(globalId: String): List<String> = entries.firstOrNull { it.globalId == globalId }?.nets.orEmpty()
}
