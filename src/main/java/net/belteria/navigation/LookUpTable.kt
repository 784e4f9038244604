/*
 * Turns a journey's legs into one ordered list of progress entries and tracks which entry is
 * current. fromJourney expands each public-transport leg into one entry per timed stop and each
 * other leg into walk entries, then appends a DestinationReached copy of the final entry. The
 * first entry not marked completed is the current one. stateChange returns a new table with
 * completion flags rewritten up to a chosen entry, so progress moves by replacing the table rather
 * than mutating it. Entry equality ignores progress fields, so an entry taken from an older table
 * can be found in a newer one by indexOf.
 */
package net.belteria.navigation

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.efa.model.Journey
import net.belteria.efa.model.Leg
import net.belteria.navigation.util.StateSerializer
import net.belteria.navigation.util.areaId
import net.belteria.navigation.util.arrivalTime
import net.belteria.navigation.util.departureTime
import net.belteria.navigation.util.mot
import net.belteria.navigation.util.isIndoor
import net.belteria.navigation.util.isPublicTransport
import net.belteria.navigation.util.stopId
import kotlinx.serialization.Serializable

/**
 * When built by fromJourney, entries are ordered by leg and then by position within the leg, and
 * end with a single DestinationReached entry. ptIndex is the leg's position in journey.legs,
 * whether or not that leg is public transport.
 */
data class LookUpTable(
    val entries: List<Entry>,
    val journey: Journey,
) {

    /**
     * Computed once at construction, so currentEntry is fixed for this instance and only a new
     * table from stateChange can advance it.
     */
    private val currentEntryIdx = entries.indexOfFirst { !it.completed }
    val currentEntry: Entry = entries[currentEntryIdx]
    /**
     * Null when the current entry is the last one.
     */
    val nextEntry: Entry? get() = entries.getOrNull(currentEntryIdx + 1)
    val currentAndFutureEntries: List<Entry> get() = entries.drop(currentEntryIdx)
    val destinationEntry: Entry get() = entries.last()

    fun firstEntryForPT(entry: Entry) = firstEntryForPT(entry.ptIndex)
    private fun firstEntryForPT(ptIndex: Int) = entriesForPT(ptIndex).first()

    fun lastEntryForPT(entry: Entry) = lastEntryForPT(entry.ptIndex)
    private fun lastEntryForPT(ptIndex: Int) = entriesForPT(ptIndex).last()

    fun entriesForPT(entry: Entry) = entriesForPT(entry.ptIndex)

    /**
     * Lazy filter that leaves out the DestinationReached entry, because that copy carries the
     * final leg's ptIndex. Calling first() or last() on the result throws when no entry has that
     * index.
     */
    fun entriesForPT(ptIndex: Int) =
        entries.asSequence().filter {
            it.ptIndex == ptIndex && it.state != State.DestinationReached
        }

    /**
     * Because ptIndex grows along the list, this is the first entry of the next leg that has
     * entries. When the current leg is the last, it falls back to the DestinationReached entry.
     */
    val nextMainEntry: Entry
        get() = entries.firstOrNull { it.ptIndex > currentEntry.ptIndex } ?: entries.last()

    /**
     * Same lookup as nextMainEntry, but relative to the given entry instead of the current one.
     */
    fun nextMainEntry(entry: Entry): Entry {
        return entries.firstOrNull { it.ptIndex > entry.ptIndex } ?: entries.last()
    }

    /**
     * Finds entry by value equality, so an entry from an earlier table still matches. Example: for
     * [A Enter, B Exit, C Exit] and entry C, A and B become completed, C is reset to not
     * completed, and B gets time as actualDepartureTime, which makes C the current entry of the
     * returned table. If entry is absent, idx is -1 and no entry is marked completed.
     */
    fun stateChange(time: DateTime?, entry: Entry, triggeredAt: DateTime? = null): StateChange {
        val idx = entries.indexOf(entry)
        return StateChange(
            state = entry.state,
            ptIndex = entry.ptIndex,
            index = entry.index,
            journey = journey,
            lookUpTable = copy(entries = entries.mapIndexed { i, e ->
                val actualDepartureTime = if (i == idx - 1
                    && (e.state == State.ExitVehicle || e.state == State.EnterVehicle)
                ) {
                    // Only the entry just before the target records the given time, and only for
                    // vehicle states; walk entries keep their stored value.
                    time
                } else {
                    e.actualDepartureTime
                }
                // completed is rewritten for every entry, so moving back to an earlier entry also
                // clears the flags after it.
                e.copy(
                    completed = i < idx,
                    actualDepartureTime = actualDepartureTime,
                )
            }),
            notBefore = triggeredAt,
        )
    }

    /**
     * Uses Entry.equals, which ignores completed and actualDepartureTime, so two tables at
     * different progress along the same plan count as the same trip.
     */
    fun isSameTrip(other: LookUpTable): Boolean {
        if (entries.size != other.entries.size) return false
        return entries.indices.all { entries[it] == other.entries[it] }
    }

    /**
     * At the end of the list, returns the entry itself rather than failing.
     */
    fun nextEntry(entry: Entry): Entry {
        val idx = entries.indexOf(entry)
        return if (idx == entries.size - 1) {
            entry
        } else {
            entries[idx + 1]
        }
    }

    /**
     * At the start of the list, returns the entry itself.
     */
    fun prevEntry(entry: Entry): Entry {
        val idx = entries.indexOf(entry)
        return if (idx == 0) {
            entry
        } else {
            entries[idx - 1]
        }
    }

    companion object {
        /**
         * A single default Entry, whose state is DestinationReached, keeps currentEntry defined
         * for a table without a real journey.
         */
        val empty =
            LookUpTable(
                listOf(
                    Entry()
                ),
                Journey(),
            )


        fun fromJourney(journey: Journey): LookUpTable {
            val entries = mutableListOf<Entry>()
            // withIndex supplies each leg's position, which is stored as ptIndex on all of that
            // leg's entries.
            for ((i, leg) in journey.legs.orEmpty().withIndex()) {
                entries.addAll(
                    if (leg.isPublicTransport) ptEntries(i, leg)
                    else itEntries(i, leg)
                )
            }
            // The closing entry repeats the last entry's location and times but has
            // DestinationReached state; entriesForPT leaves it out.
            entries += entries.last()
                .copy(state = State.DestinationReached)
            return LookUpTable(
                entries = entries,
                journey = journey,
            )
        }

        private fun ptEntries(ptIndex: Int, leg: Leg): Sequence<Entry> {
            // Every stop entry of the leg shares the leg's full coordinate list.
            val coords = leg.coords?.map { it.coord }
            // The first stop is where the vehicle is boarded, and every later stop is a possible
            // exit.
            return leg.stopSequence.orEmpty().asSequence().mapIndexed { index, location ->
                Entry(
                    state = if (index == 0) State.EnterVehicle else State.ExitVehicle,
                    ptIndex = ptIndex,
                    index = index,
                    name = location.name,
                    lineName = leg.transportation?.number,
                    areaGid = location.areaId,
                    stopGid = location.stopId(),
                    coord = location.coord,
                    coords = coords,
                    arrivalTime = location.arrivalTime(),
                    departureTime = location.departureTime(),
                    lineId = leg.transportation?.id,
                    tripCode = leg.transportation?.properties?.tripCode,
                    mot = leg.transportation?.mot ?: -1,
                    level = location.niveau,
                    efaId = location.id,
                )
            }.filter {
                // Stops with neither time are dropped after indexing, so index keeps the stop's
                // position in stopSequence and can skip numbers. Dropping the first stop leaves
                // the leg without an EnterVehicle entry.
                it.arrivalTime != null || it.departureTime != null
            }
        }

        private fun itEntries(ptIndex: Int, leg: Leg) = sequence<Entry> {
            // A leg whose origin and destination match by id and type yields nothing; two null ids
            // with two null types also count as a match.
            if (leg.origin?.id == leg.destination?.id && leg.origin?.type == leg.destination?.type) {
                return@sequence
            }

            val coords = leg.coords?.map { it.coord }
            val pathDescriptions = leg.pathDescriptions
                ?.takeIf { it.isNotEmpty() }
            // Without path descriptions, the leg becomes just its origin and destination entries.
            if (pathDescriptions == null) {
                yield(
                    Entry(
                        state = State.Walk,
                        ptIndex = ptIndex,
                        index = 0,
                        name = leg.origin?.name.orEmpty(),
                        areaGid = leg.origin?.areaId,
                        stopGid = leg.origin?.stopId(),
                        coord = leg.origin?.coord,
                        coords = coords,
                        arrivalTime = leg.origin?.arrivalTime(),
                        departureTime = leg.origin?.departureTime(),
                        mot = leg.transportation?.mot ?: -1,
                        efaId = leg.origin?.id,
                    ),
                )
                // Through toCoordIndex, the destination entry spans to the end of the coordinate
                // list.
                yield(
                    Entry(
                        state = State.Walk,
                        ptIndex = ptIndex,
                        index = 1,
                        name = leg.destination?.name.orEmpty(),
                        areaGid = leg.destination?.areaId,
                        stopGid = leg.destination?.stopId(),
                        coord = leg.destination?.coord,
                        coords = coords,
                        toCoordIndex = coords?.size ?: 0,
                        arrivalTime = leg.destination?.arrivalTime(),
                        departureTime = leg.destination?.departureTime(),
                        mot = leg.transportation?.mot ?: -1,
                        efaId = leg.destination?.id,
                    ),
                )
                return@sequence
            }

            val entries2 = mutableListOf<Entry>()
            var prevEntry: Entry? = null
            // Running sum of segment durations, added to the origin departure time so each entry's
            // time is when its segment ends. Example: durations 30 and 45 give departure plus 30,
            // then departure plus 75.
            var totalDurationSec = 0.0
            // Last known elevation, carried forward to segments whose starting coordinate has no
            // z.
            var lastelevation: Double? = null
            pathDescriptions.forEachIndexed { idx, pd ->
                totalDurationSec += pd.duration
                val fromDep = leg.origin?.departureTime()
                val toDep = fromDep?.plus(totalDurationSec)
                val level = pd.coord?.niveau
                // leg.coords must be non-null whenever path descriptions exist, because !! throws
                // otherwise. Elevation is the z of the segment's starting coordinate.
                var elevation = leg.coords!!
                    .getOrNull(pd.fromCoordsIndex)?.z?.also {
                        lastelevation = it
                    } ?: lastelevation
                // prevEntry is also set for the segments skipped below, so this comparison always
                // looks at the segment just before.
                val prevLevel = prevEntry?.level
                val prevElevation = prevEntry?.elevation
                // Level goes down while elevation rises: take the elevation from the next segment on this level
                if (level != null
                    && prevLevel != null
                    && level < prevLevel
                    && elevation != null
                    && prevElevation != null
                    && elevation > prevElevation
                    && idx < pathDescriptions.size - 1
                ) {
                    // Example: previous level 1 at 12.0 and this level 0 at 14.0, with the next
                    // segment on level 0 starting at 8.0, gives 8.0 here. If that next start has
                    // no z, both elevation and lastelevation become null.
                    val pdNext = pathDescriptions[idx + 1]
                    if (pdNext.coord?.niveau == level) {
                        elevation = leg.coords!!
                            .getOrNull(pdNext.fromCoordsIndex)?.z
                        lastelevation = elevation
                    }
                }
                // An outdoor segment between two indoor segments counts as indoor
                val isIndoor = pd.isIndoor ||
                        (idx > 0 && idx < pathDescriptions.size - 1
                                && pathDescriptions[idx - 1].isIndoor && pathDescriptions[idx + 1].isIndoor)
                val entry = Entry(
                    state = State.Walk,
                    ptIndex = ptIndex,
                    index = idx,
                    name = pd.name.orEmpty(),
                    coord = pd.coord?.coord,
                    coords = coords,
                    fromCoordIndex = pd.fromCoordsIndex,
                    toCoordIndex = pd.toCoordsIndex,
                    arrivalTime = toDep,
                    departureTime = toDep,
                    isIndoor = isIndoor,
                    mot = leg.transportation?.mot ?: -1,
                    level = level,
                    elevation = elevation,
                    efaId = when (idx) {
                        // Only the first and last segments carry an id. With a single segment, the
                        // origin branch wins because when picks the first match.
                        0 -> leg.origin?.id
                        pathDescriptions.size - 1 -> leg.destination?.id
                        else -> null
                    },
                )

                // Legs after the first one skip their first two path entries
                if (ptIndex != 0 && idx <= 1) {
                    // The skipped segment still becomes prevEntry, so the elevation check on the
                    // next kept segment has a reference.
                    prevEntry = entry
                } else {
                    entries2.add(entry)
                    prevEntry = entry
                }
            }

            // Kept segments are yielded only after the loop has finished.
            yieldAll(entries2)
        }
    }

    /**
     * Serialized with custom serializers for state, coordinates and times. completed and
     * actualDepartureTime are the progress fields that stateChange rewrites.
     */
    @Serializable
    data class Entry(
        val completed: Boolean = false,
        @Serializable(StateSerializer::class)
        val state: State = State.DestinationReached,
        val ptIndex: Int = 0,
        val index: Int = 0,
        val name: String = "",
        val lineName: String? = null,
        val areaGid: String? = null,
        val stopGid: String? = null,
        @Serializable(CoordinateSerializer::class)
        val coord: Coordinate? = null,
        val coords: List<@Serializable(CoordinateSerializer::class) Coordinate>? = null,
        val fromCoordIndex: Int = 0,
        val toCoordIndex: Int = 0,
        @Serializable(ISO8601DateTimeSerializer::class)
        val arrivalTime: DateTime? = null,
        @Serializable(ISO8601DateTimeSerializer::class)
        val departureTime: DateTime? = null,
        @Serializable(ISO8601DateTimeSerializer::class)
        val actualDepartureTime: DateTime? = null,
        val lineId: String? = null,
        val tripCode: Int? = null,
        val isIndoor: Boolean = false,
        val mot: Int = -1,
        val level: Int? = null,
        val elevation: Double? = null,
        val measuredElevation: Double? = null,
        var efaId: String? = null,
    ) {

        /**
         * Compares only the route fields: state, ptIndex, index, name, areaGid, stopGid, coord,
         * the two scheduled times and tripCode. Progress, geometry, elevation, line and efaId
         * fields are ignored, which is what lets indexOf find an entry across table copies.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Entry

            if (state != other.state) return false
            if (ptIndex != other.ptIndex) return false
            if (index != other.index) return false
            if (name != other.name) return false
            if (areaGid != other.areaGid) return false
            if (stopGid != other.stopGid) return false
            if (coord != other.coord) return false
            if (arrivalTime != other.arrivalTime) return false
            if (departureTime != other.departureTime) return false
            if (tripCode != other.tripCode) return false

            return true
        }

        /**
         * Hashes exactly the fields that equals compares, so equal entries hash alike. The mutable
         * efaId is outside both, so changing it does not disturb hashed collections.
         */
        override fun hashCode(): Int {
            var result = state.hashCode()
            result = 31 * result + ptIndex
            result = 31 * result + index
            result = 31 * result + name.hashCode()
            result = 31 * result + (areaGid?.hashCode() ?: 0)
            result = 31 * result + (stopGid?.hashCode() ?: 0)
            result = 31 * result + (coord?.hashCode() ?: 0)
            result = 31 * result + (arrivalTime?.hashCode() ?: 0)
            result = 31 * result + (departureTime?.hashCode() ?: 0)
            result = 31 * result + (tripCode ?: 0)
            return result
        }
    }
}
