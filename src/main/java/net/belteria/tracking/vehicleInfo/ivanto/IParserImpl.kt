package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.tracking.util.BinaryReader

/**
 * Reads the line a vehicle serves from one record of its broadcast.
 */
interface IParserImpl {
    /**
     * Null when the record is not read as a line; VehicleTracking then drops it.
     */
    fun parseLine(reader: BinaryReader): Line?
}

/**
 * The line of a vehicle; [rest] holds the record's bytes after the line data.
 */
class Line(
    val name: String,
    val destination: String,
    val direction: String?,
    val route: String?,
    val trip: String?,
    val agencyType: Byte,
    val lineId: String,
    val rest: ByteArray,
)
