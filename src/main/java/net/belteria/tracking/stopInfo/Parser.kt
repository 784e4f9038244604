/*
 * Decodes a binary stop-area tile into a flat list of Info records, using one of four record
 * layouts picked by the format number of the context's data version. Each layout reads blocks
 * until the reader is exhausted, and every block starts with an int record count. Formats 3 to 5
 * nest stops under an area header whose names, parent data and net parts are shared by every stop
 * of that area. Format 2 stores one self-contained record per stop. All fields are read in strict
 * order from one BinaryReader, so one misplaced read misaligns every later field.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader
import net.belteria.tracking.util.DataVersion

class Parser(fileName: String, context: Context) : TileProvider.Parser<Info>(fileName, context) {

    /**
     * The format is fixed at construction, and parseBytes never reads the context again.
     */
    private val format = DataVersion.fromContext(context).format

    override fun parseBytes(byteArray: ByteArray): List<Info> {
        val stopAreas = when(format) {
            2 -> parseBytesFormat2(byteArray)
            3 -> parseBytesFormat3(byteArray)
            4 -> parseBytesFormat4(byteArray)
            5 -> parseBytesFormat5(byteArray)
            else -> {
                // An unsupported format is logged and gives no records instead of an exception,
                // and the return leaves parseBytes directly.
                logger.error { "Unknown STOP_AREA format value '$format'" }
                return emptyList()
            }
        }
        return stopAreas
    }

    /**
     * In format 3 each area holds a name, a parent name, a byte count of net parts and then a
     * short count of stops. There is no parent station, so 0 is stored.
     */
    private fun parseBytesFormat3(byteArray: ByteArray) : List<Info> {
        val input = BinaryReader(byteArray)
        val stopAreas = mutableListOf<Info>()

        while (input.hasNext) {
            val areas = mutableListOf<Info>()

            val numAreas = input.int
            // A count of 0 gives an empty range, so such a block adds nothing.
            for (i in 1 .. numAreas) {
                val name = input.variableLengthString
                val parentName = input.variableLengthString
                val parts = mutableListOf<Info.Net>()
                // Each part is a three-character code, lowercased, then a byte count and that many
                // int ids. The same parts list is handed to every stop of this area.
                for (p in 1 .. input.byte) {
                    val q = input.getString(3).lowercase()
                    val ids = mutableListOf<Int>()
                    for (j in 1 .. input.byte) ids.add(input.int)
                    parts.add(Info.Net(q, ids))
                }
                for (n in 1 .. input.short) {
                    val id = input.variableLengthString
                    val globalId = input.variableLengthString
                    val gtfsType = input.short
                    val clusterIndex = input.short
                    // The entry flag is true only for the byte value 1.
                    val isEntry = input.byte == 1.toByte()
                    val coords = mutableListOf<Coordinate2d>()
                    // Each point is two ints divided by 100, read first component first, so 12345
                    // and -678 become 123.45 and -6.78.
                    for (j in 1 .. input.byte) coords.add(Coordinate2d(input.int / 100.0, input.int / 100.0))

                    var geom = Geometry.fromCoords(coords)


                    // The stop coordinate is its first point, so coords.first() throws
                    // NoSuchElementException when the point count is zero.
                    areas.add(Info(
                            globalId = globalId,
                            id = id,
                            name = name,
                            parentName = parentName,
                            parentStation = 0,
                            gtfsType = gtfsType,
                            clusterIndex = clusterIndex,
                            isEntry = isEntry,
                            coordinate = coords.first(),
                            geometry = geom,
                            parts = parts
                    ))
                }
            }

            // Records keep file order: block by block, area by area, stop by stop.
            stopAreas.addAll(areas)

        }
        return stopAreas
    }

    /**
     * Works like format 3, except that an int parent station follows the parent name and is copied
     * to every stop of the area.
     */
    private fun parseBytesFormat4(byteArray: ByteArray) : List<Info> {
        val input = BinaryReader(byteArray)
        val stopAreas = mutableListOf<Info>()

        while (input.hasNext) {
            val areas = mutableListOf<Info>()

            val numAreas = input.int
            for (i in 1 .. numAreas) {
                val name = input.variableLengthString
                val parentName = input.variableLengthString
                val parentStation : Int = input.int
                val parts = mutableListOf<Info.Net>()
                for (p in 1 .. input.byte) {
                    val q = input.getString(3).lowercase()
                    val ids = mutableListOf<Int>()
                    for (j in 1 .. input.byte) ids.add(input.int)
                    parts.add(Info.Net(q, ids))
                }
                for (n in 1 .. input.short) {
                    val id = input.variableLengthString
                    val globalId = input.variableLengthString
                    val gtfsType = input.short
                    val clusterIndex = input.short
                    val isEntry = input.byte == 1.toByte()
                    val coords = mutableListOf<Coordinate2d>()
                    for (j in 1 .. input.byte) coords.add(Coordinate2d(input.int / 100.0, input.int / 100.0))

                    var geom = Geometry.fromCoords(coords)


                    areas.add(Info(
                            globalId = globalId,
                            id = id,
                            name = name,
                            parentName = parentName,
                            parentStation = parentStation,
                            gtfsType = gtfsType,
                            clusterIndex = clusterIndex,
                            isEntry = isEntry,
                            coordinate = coords.first(),
                            geometry = geom,
                            parts = parts
                    ))
                }
            }

            stopAreas.addAll(areas)

        }
        return stopAreas
    }

    /**
     * Works like format 4, plus an area coordinate read right after the parent station. Every stop
     * takes that shared coordinate, and its own points only feed the geometry, so a stop without
     * points gets Geometry.None and no exception.
     */
    private fun parseBytesFormat5(byteArray: ByteArray) : List<Info> {
        val input = BinaryReader(byteArray)
        val stopAreas = mutableListOf<Info>()

        while (input.hasNext) {
            val areas = mutableListOf<Info>()

            val numAreas = input.int
            for (i in 1 .. numAreas) {
                val name = input.variableLengthString
                val parentName = input.variableLengthString
                val parentStation : Int = input.int
                val coordinate = Coordinate2d(input.int / 100.0, input.int / 100.0)
                val parts = mutableListOf<Info.Net>()

                for (p in 1 .. input.byte) {
                    val q = input.getString(3).lowercase()
                    val ids = mutableListOf<Int>()
                    for (j in 1 .. input.byte) ids.add(input.int)
                    parts.add(Info.Net(q, ids))
                }

                for (n in 1 .. input.short) {
                    val id = input.variableLengthString
                    val globalId = input.variableLengthString
                    val gtfsType = input.short
                    val clusterIndex = input.short
                    val isEntry = input.byte == 1.toByte()
                    val coords = mutableListOf<Coordinate2d>()
                    for (j in 1 .. input.byte) coords.add(Coordinate2d(input.int / 100.0, input.int / 100.0))

                    var geom = Geometry.fromCoords(coords)


                    areas.add(Info(
                            globalId = globalId,
                            id = id,
                            name = name,
                            parentName = parentName,
                            parentStation = parentStation,
                            gtfsType = gtfsType,
                            clusterIndex = clusterIndex,
                            isEntry = isEntry,
                            coordinate = coordinate,
                            geometry = geom,
                            parts = parts
                    ))
                }



            }

            stopAreas.addAll(areas)

        }
        return stopAreas
    }

    /**
     * Format 2 is flat. Each record is one stop with its id, parent name, global id, type fields
     * and points, followed by its own net parts. The parent station is 0.
     */
    private fun parseBytesFormat2(byteArray: ByteArray) : List<Info> {
        val input = BinaryReader(byteArray)
        val stopAreas = mutableListOf<Info>()

        // Reads an id; ids with three or more colons are paired with the id without its last segment.
        fun parseGlobalId(): Pair<String, String> {
            val globalId = input.variableLengthString
            val colonCount = globalId.count { it == ':' }

            return if (colonCount >= 3) {
                val combined = globalId
                combined to combined.substringBeforeLast(':')
            } else {
                globalId to globalId
            }
        }

        while (input.hasNext) {
            val areas = mutableListOf<Info>()

            val numAreas = input.int
            for (i in 1 .. numAreas) {
                // The pair is split into id and name, so '1:2:3:4' gives id '1:2:3:4' and name
                // '1:2:3', while 'x:y' gives 'x:y' for both.
                val (id, name) = parseGlobalId()
                val parentName = input.variableLengthString
                // The global id is a separate string that follows, not the one parsed above.
                val globalId = input.variableLengthString
                val gtfsType = input.short
                val clusterIndex = input.short
                val isEntry = input.byte == 1.toByte()
                val coords = mutableListOf<Coordinate2d>()
                for (j in 1 .. input.byte) coords.add(Coordinate2d(input.int / 100.0, input.int / 100.0))
                var geom = Geometry.fromCoords(coords)
                var parts = mutableListOf<Info.Net>()

                // Unlike formats 3 to 5, the net parts come after the points and belong to this
                // one stop.
                for (n in 1 .. input.byte) {
                    val q = input.getString(3).lowercase()
                    val ids = mutableListOf<Int>()
                    for (j in 1 .. input.byte) ids.add(input.int)
                    parts.add(Info.Net(q, ids))
                }

                // As in formats 3 and 4, a record with no points makes coords.first() throw.
                areas.add(Info(
                        globalId = globalId,
                        id = id,
                        name = name,
                        parentName = parentName,
                        parentStation = 0,
                        gtfsType = gtfsType,
                        clusterIndex = clusterIndex,
                        isEntry = isEntry,
                        coordinate = coords.first(),
                        geometry = geom,
                        parts = parts
                ))
            }
            stopAreas.addAll(areas)
        }
        return stopAreas
    }

}
