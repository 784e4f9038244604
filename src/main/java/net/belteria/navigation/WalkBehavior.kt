/*
 * Decides when a walking leg should hand over to another entry of the first lookup table, driven
 * by stop detection, stop loss, position fixes and altitude readings. Each handler returns null
 * unless the current entry is in the Walk state; otherwise it asks the table for a state change to
 * a chosen entry. Position fixes move the walker along the leg's coordinate line, while altitude
 * readings pick a floor level inside indoor sections. The elevation offset learned from altitude
 * readings belongs to one part of the route, and onStateChange clears it whenever the current
 * entry's ptIndex changes.
 */
package net.belteria.navigation

import net.belteria.common.util.DateTime
import net.belteria.navigation.logging.Logger
import net.belteria.navigation.util.containsAreaId
import net.belteria.navigation.util.containsStopId
import net.belteria.navigation.util.findClosestLineSegment
import net.belteria.navigation.util.isLastExitVehicle
import net.belteria.tracking.Event
import kotlin.math.abs

class WalkBehavior(logger: Logger) : Behavior(logger) {
    override fun onStateChange(lookUpTable: LookUpTable) {
        // Only a switch to a different part clears the offset, so moving between entries of the
        // same part keeps the calibration.
        if (lookUpTable.currentEntry.ptIndex != ptIndex) {
            elevationOffset = 0.0
            ptIndex = lookUpTable.currentEntry.ptIndex
        }
    }

    override fun onStopFound(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>
    ): StateChange? {

        val lookUpTable = lookUpTables.first()
        val currentEntry = lookUpTable.currentEntry

        if (currentEntry.state != State.Walk)
            return null

        // An unfinished boarding entry at one of the detected areas wins only when it is on the
        // walker's current level; on another level the search falls through to arrival entries.
        val enterVehicleEntry =
            lookUpTable.entries.firstOrNull { entry ->
                entry.state == State.EnterVehicle && stopInfo.containsAreaId(entry.areaGid) && !entry.completed
            }

        if (enterVehicleEntry != null && enterVehicleEntry.level == currentEntry.level) {
            return lookUpTable.stateChange(time = dateTime, entry = enterVehicleEntry)
        }

        val arrivedEntry =
            lookUpTable.entries.firstOrNull { entry ->
                entry.state == State.ExitVehicle && stopInfo.containsStopId(entry.stopGid) && !entry.completed
            }

        // The last exit of the route skips straight to the main entry after it, while any other
        // matched exit becomes the current entry itself.
        if (arrivedEntry == null)
            return null
        else if (lookUpTable.isLastExitVehicle(arrivedEntry))
            return lookUpTable.stateChange(
                time = dateTime,
                entry = lookUpTable.nextMainEntry(arrivedEntry)
            )
        else
            return lookUpTable.stateChange(time = dateTime, entry = arrivedEntry)
    }

    override fun onStopLost(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>
    ): StateChange? {
        val lookUpTable = lookUpTables.first()
        if (lookUpTable.currentEntry.state != State.Walk)
            return null
        if (lookUpTable.currentEntry.mot != 99) { // only handled for mot 99
            return null
        }

        val arrivedEntry = lookUpTable.entries.firstOrNull { entry ->
            entry.state == State.ExitVehicle && stopInfo.containsStopId(entry.stopGid) && !entry.completed
        }

        // A matched, unfinished exit entry moves on to the entry that follows it, not to the exit
        // itself.
        return when (arrivedEntry) {
            null -> null
            else -> {
                return lookUpTable.stateChange(
                    time = dateTime,
                    entry = lookUpTable.nextEntry(arrivedEntry)
                )
            }
        }
    }

    override fun onLocationUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        location: Event.Location
    ): StateChange? {
        val lookUpTable = lookUpTables.first()
        if (lookUpTable.currentEntry.state != State.Walk)
            return null

        val currentEntry = lookUpTable.currentEntry
        val prevEntry = lookUpTable.prevEntry(currentEntry)
        val lastEntryForPT = lookUpTable.lastEntryForPT(currentEntry)

        // Reaching the last entry of an indoor part ends that part at once, and the change is
        // stamped with dateTime.plus(10) as its trigger time.
        if (currentEntry.isIndoor && currentEntry == lastEntryForPT)
            return lookUpTable.stateChange(
                time = dateTime,
                entry = lookUpTable.nextMainEntry,
                triggeredAt = dateTime.plus(10)
            )

        // Inside a building entered through indoor or non-walking entries, position fixes are
        // ignored, which leaves level changes to onAltitudeUpdate.
        if (currentEntry.isIndoor && (prevEntry.isIndoor || prevEntry.state != State.Walk))
            return null

        val wgs84 = location.wgs84 ?: return null
        val coordinates = currentEntry.coords ?: return null

        val distanceResult = coordinates.findClosestLineSegment(wgs84)

        // A negative index means no segment of the leg was matched.
        if (distanceResult.fromCoordIdx < 0)
            return null

        // The walker has reached the first entry of this part whose coordinate range starts at or
        // after the end of the matched segment.
        val possibleEntry = lookUpTable.entries.firstOrNull { entry ->
            entry.ptIndex == currentEntry.ptIndex && entry.fromCoordIndex >= distanceResult.toCoordIdx
        }

        if (possibleEntry == currentEntry)
            return null

        if (possibleEntry != null && possibleEntry != lastEntryForPT) {

            val prevPossibleEntry = lookUpTable.prevEntry(possibleEntry)
            // When moving from one indoor entry to another, the change jumps to the last
            // consecutive entry on the same level, counting from possibleEntry; for levels 2,2,3
            // it picks the second entry.
            if (possibleEntry.isIndoor && prevPossibleEntry.isIndoor) {
                val indoorEntry =
                    lookUpTable.entriesForPT(possibleEntry).filter { it.index >= possibleEntry.index }
                        .takeWhile { it.level == possibleEntry.level }
                        .lastOrNull()
                return lookUpTable.stateChange(time = dateTime, entry = indoorEntry ?: possibleEntry)
            }

            return lookUpTable.stateChange(time = dateTime, entry = possibleEntry)
        }

        // If there is no later entry, or only the part's last one, being within 30 of the leg's
        // final coordinate finishes the walk.
        if ((coordinates.last().distance(wgs84) < 30))
            return lookUpTable.stateChange(time = dateTime, entry = lookUpTable.nextMainEntry)

        return null
    }

    /**
     * Difference between the route's planned elevation and the sensor height; 0.0 means it is not
     * calibrated yet.
     */
    private var elevationOffset = 0.0
    /**
     * The part that the offset belongs to; it stays -1 until the first state change.
     */
    private var ptIndex = -1

    override fun onAltitudeUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        altitude: Event.Altitude
    ): StateChange? {
        val lookUpTable = lookUpTables.first()
        if (lookUpTable.currentEntry.state != State.Walk)
            return null

        val currentEntry = lookUpTable.currentEntry

        val lastEntry = lookUpTable.lastEntryForPT(currentEntry)
        if (currentEntry == lastEntry && currentEntry.isIndoor) {
            return lookUpTable.stateChange(
                time = dateTime,
                entry = lookUpTable.nextMainEntry,
                triggeredAt = dateTime.plus(10)
            )
        }

        val elevationHeight = altitude.estimatedHeight ?: return null

        // The offset is calibrated from the first reading after a reset, even outdoors. For a
        // planned elevation of 12.0 and a reading of 410.0 the offset is -398.0, so a later
        // reading of 414.0 gives a height of 16.0.
        if (elevationOffset == 0.0) {
            elevationOffset = (currentEntry.elevation ?: 0.0) - elevationHeight
            logger.debug { "Setting elevationOffset to $elevationOffset" }
        }

        if (!currentEntry.isIndoor)
            return null

        val height = elevationHeight + elevationOffset

        // first entry of each level change within this part
        val levelEntries = mutableListOf<LookUpTable.Entry>()
        // For example, levels 0,0,1,1,0 yield the entries at positions 0, 2 and 4.
        lookUpTable.entriesForPT(currentEntry.ptIndex).forEachIndexed { index, entry ->
            if (index == 0)
                levelEntries.add(entry)
            else if (entry.level != levelEntries.last().level) {
                levelEntries.add(entry)
            }
        }

        // Entries without an elevation count as 0.0, and when two distances are equal, associateBy
        // keeps the later entry.
        val closestEntry = levelEntries
            .associateBy { abs((it.elevation ?: 0.0) - height) }
            .entries
            .sortedBy { it.key }
            .firstOrNull()?.value
            ?: return null

        if (closestEntry.level == currentEntry.level)
            return null

        // The target is the last entry of the part on the chosen level.
        val firstIndoorEntry = lookUpTable.entriesForPT(currentEntry)
            .last { it.level == closestEntry.level }

        val lastEntryForPT = lookUpTable.lastEntryForPT(currentEntry)

        // When the chosen level is the part's final level, the walk continues to the first outdoor
        // entry of the part from closestEntry onward, if one exists.
        if (lastEntryForPT.level == closestEntry.level) {
            val nextOutdoorEntry = lookUpTable.entries.firstOrNull { entry ->

                entry.ptIndex == closestEntry.ptIndex && entry.index >= closestEntry.index && !entry.isIndoor
            }

            if (nextOutdoorEntry != null) {
                logger.info {
                    "Changing to remaining outdoor walk"
                }
                return lookUpTable.stateChange(time = dateTime, entry = nextOutdoorEntry)
            }
        }

        return lookUpTable.stateChange(time = dateTime, entry = firstIndoorEntry)
    }

    /**
     * These are the actions offered to the user while walking.
     */
    override val avatarActions: List<Action>
        get() = listOf(
            Action(Action.Type.RecalculateFromCurrentLocation),
            Action(Action.Type.DestinationArrived),
            Action(Action.Type.Stop)
        )
}
