/*
 * Internal extensions for the navigation module. Debug renderers turn journeys, coordinates and
 * look-up table rows into fixed-width text. Accessors derive times, ids and transport mode from
 * EFA model objects, and a geometry helper finds the polyline segment nearest a point. Look-up
 * table entries can be turned back into EFA Locations, using the most specific id available. The
 * elevation helpers return copies rather than mutating, so callers must use the returned value,
 * and event lists are wrapped into tracking Bundles with any failure logged and reported as null.
 */
package net.belteria.navigation.util

import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.times
import net.belteria.common.logger.LogFileHelper
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.UUID
import net.belteria.common.util.jsonCommonParser
import net.belteria.efa.model.Journey
import net.belteria.efa.model.Leg
import net.belteria.efa.model.Location
import net.belteria.efa.model.PathDescription
import net.belteria.efa.model.Transportation
import net.belteria.navigation.LookUpTable
import net.belteria.navigation.NavigationManager
import net.belteria.navigation.State
import net.belteria.navigation.StateChange
import net.belteria.tracking.Bundle
import net.belteria.tracking.Event
import net.belteria.tracking.createWithContext

/**
 * Binds the log helper to a fixed navigation tag so callers only pass the context.
 */
internal fun LogFileHelper(context: Context) : LogFileHelper =
    LogFileHelper("BELTERIA_NAVIGATION", context)

/**
 * Prefers the line number, then the line name, treating null and empty alike: number "" with name
 * "S1" gives "S1". With neither, mot 99 or 100 shows as WALK and any other value as "MOT n".
 */
private val Transportation.debugName : String
    get() = number.takeIf { !it.isNullOrEmpty() }
        ?: name.takeIf { !it.isNullOrEmpty() }
        ?: when (mot) {
            99, 100 -> "WALK"
            else -> "MOT $mot"
        }

internal val Journey.origin : Location? get() = legs?.firstOrNull()?.origin
internal val Journey.destination : Location? get() = legs?.lastOrNull()?.destination

internal val Journey.debugString : String get() {
    // Any missing endpoint or time yields an empty string rather than a partial line; estimated
    // times are used before planned ones.
    val origin = this.origin ?: return ""
    val destination = this.destination ?: return ""
    val originDepartureTime = origin.departureTime() ?: return ""
    val destinationArrivalTime = destination.arrivalTime() ?: return ""
    // A leg without transportation still contributes an empty entry, so the list keeps one slot
    // per leg.
    val lines = this.legs?.joinToString { it.transportation?.debugName.orEmpty() }.orEmpty()
    return "[${originDepartureTime.format("HH:mm")}-${destinationArrivalTime.format("HH:mm")}] ${origin.name} -> ${destination.name} (${lines})"
}

internal val Coordinate?.debugString : String
    get() {
        // A null coordinate prints a zero placeholder shaped like real output.
        if (this == null) return "[00.00000, 00.00000]"
        val rounded = this.roundedValues()
        val lat = rounded.lat
        val lon = rounded.lon
        // padEnd fills short values with trailing zeros up to 8 characters so columns line up;
        // longer values are not truncated.
        return "[${lat.toString().padEnd(8, '0')}, ${lon.toString().padEnd(8, '0')}]"
    }

// Product class, falling back to the icon id; 100 (walk) when there is no product
internal val Transportation.mot: Int
    get() = (product)?.let { product -> (product.cls.takeIf { it != -1 } ?: product.iconId) } ?: 100

/**
 * Only modes below 96 count, so the walk codes 99 and 100, which include the default for a missing
 * product, are excluded; a leg without transportation is false.
 */
internal val Leg.isPublicTransport: Boolean
    get() = (transportation)?.let { it.mot < 96 } ?: false

/**
 * Matches each stop info's parent id, whereas containsAreaId matches the stop info's own id; a
 * null list or null id never matches.
 */
internal fun List<Event.StopInfo>?.containsStopId(id: String?): Boolean =
    if (this == null) false else (id != null && any { it.parentId == id })

internal fun List<Event.StopInfo>?.containsAreaId(id: String?): Boolean =
    if (this == null) false else (id != null && any { it.id == id })

internal fun Location.arrivalTime(): DateTime? {
    return arrivalTimeEstimated ?: arrivalTimePlanned
}

internal fun Location.departureTime(): DateTime? {
    return departureTimeEstimated ?: departureTimePlanned
}

// A global id with exactly two colons is taken as a stop id; otherwise the parent is asked
internal fun Location.stopId(): String? {
    // Walks up the parent chain until a location qualifies, returning null when the chain ends.
    return when {
        // A location typed stop returns its id as is, whatever its format.
        type == "stop" -> return id
        isGlobalId && id.count { it == ':' } == 2 -> id
        else -> parent?.stopId()
    }
}

internal val Location.areaId: String?
    get() = properties?.areaGid

internal fun Journey.Companion.fromJson(json: String): Journey =
    jsonCommonParser.decodeFromString(json)

internal val LookUpTable.debugString: String
    get() {
        // The header widths must match the padding in Entry.debugString, so changing a column
        // means updating both.
        return buildString {
            appendLine("     state | leg | idx | arriv | depar | area gid           | stop gid           | coord                | lvl | indoor | elevation | line name | name")
            appendLine("-----------------------------------------------------------------------------------------------------------------------------------------------------")
            entries.forEach {
                appendLine(it.debugString)
            }
        }
    }

internal val LookUpTable.Entry.debugString: String
    get() {
        val done = if (this.completed) "\u2713" else " "
        val ptIndex = this.ptIndex.toString().padStart(3)
        val index = this.index.toString().padStart(3)
        val arrivalTime = this.arrivalTime?.format("HH:mm") ?: "--:--"
        val departureTime = this.departureTime?.format("HH:mm") ?: "--:--"
        val areaGid = this.areaGid.orEmpty().padEnd(18)
        val stopGid = this.stopGid.orEmpty().padEnd(18)
        val level = this.level?.toString().orEmpty().padStart(2)
        val indoor = if (this.isIndoor) "\u2713" else "x"
        val indoorFormatted = indoor.padEnd(6)
        // Planned and measured elevations are rounded to whole numbers and shown side by side as
        // planned / measured.
        val elevation = this.elevation?.roundToInt()?.toString().orEmpty().padStart(3)
        val measuredElevation = this.measuredElevation?.roundToInt()?.toString().orEmpty().padStart(3)
        val lineName = this.lineName.orEmpty().padEnd(9)
        return "[${done}]   ${this.state.abbrev.padEnd(4)}   ${ptIndex}   ${index}   ${arrivalTime}   ${departureTime}   ${areaGid}   ${stopGid}   ${this.coord.debugString}    ${level}   ${indoorFormatted}  ${elevation} / ${measuredElevation}   ${lineName}   ${this.name}"

    }

internal fun LookUpTable.Entry.asLocation() : Location? {
            // Takes the first identifier present, in this order: EFA id, area gid, stop gid, then
            // coordinate; an entry with none of these yields null.
            return when {
                efaId != null -> Location(
                    id = efaId,
                    name = name,
                    type = Location.Type.ANY.efaValue
                )

                areaGid != null -> Location(
                    areaGid,
                    Location.Type.ANY.efaValue,
                    name
                )

                stopGid != null -> Location(
                    stopGid,
                    Location.Type.ANY.efaValue,
                    name
                )

                coord != null -> coord.asLocation(name)
                else -> null
            }
        }

/**
 * True only for an exit-vehicle entry that is itself the entry lastEntryForPT returns for it.
 */
internal fun LookUpTable.isLastExitVehicle(entry: LookUpTable.Entry) : Boolean
    = entry.state == State.ExitVehicle && entry == lastEntryForPT(entry)

/**
 * The id puts longitude first: lon 11.5, lat 48.1 gives coord:11.5:48.1:WGS84[DD.DDDDD].
 */
internal fun Coordinate.asLocation(name: String? = null): Location = Location(
    id = "coord:${lon}:${lat}:WGS84[DD.DDDDD]",
    type = Location.Type.ANY.efaValue,
    name = name
)

// Segments compare equal when identical or when both are blank
internal fun String?.equalsLineId(id: String) : Boolean {
    if (this == null) return false
    if (this == id) return true

    val opt1s = this.split(":")
    val opt2s = id.split(":")

    // Only the shared leading segments are compared, so extra trailing segments are ignored: "a:b"
    // against "a:b:c" is true, while "a:x" against "a:b" is false.
    for (i in 0 until minOf(opt1s.size, opt2s.size)) {
        val opt1 = opt1s[i]
        val opt2 = opt2s[i]
        if (opt1 != opt2 && (opt1.isBlank() && opt2.isBlank()).not()) return false
    }

    return true
}

internal fun Bundle.Companion.fromEvents(
    events: List<Event>,
    context: Context,
    configuration: NavigationManager.Configuration.BundleUpload): Bundle? {
    try {
        // An empty list gives no bundle, since the first and last events supply the timestamps.
        if (events.isEmpty()) return null

        // Each call gets a fresh trip id made from the configured prefix plus a random UUID; the
        // first and last list elements set the time range, so list order matters.
        return Bundle(
            deviceToken = configuration.client,
            tripId = configuration.tripIdPrefix + UUID.random(),
            additionalInfo = Bundle.AdditionalInfo.createWithContext(context),
            timestamps = Bundle.Timestamps(
                firstEvent = events.first().datetime,
                lastEvent = events.last().datetime,
                createdAt = DateTime()
            ),
            events = events
        )
    }
    catch (t: Throwable) {
        // Any throwable during construction is logged and turned into null instead of propagating.
        Logging.logger("Navigation").error(t) { "Bundle.fromEvents failed with exception" }
        return null
    }
}

internal fun List<Coordinate>.findClosestLineSegment(p: Coordinate) : DistanceResult {
    when {
        // An empty list yields indices -1 with distance 0.0; callers must check fromCoordIdx before
        // indexing.
        isEmpty() -> return DistanceResult(0.0, -1, -1)
        // A single point has no segment, so its point distance is reported with both indices 0.
        size == 1 -> return DistanceResult(first().distance(p), 0, 0)
    }

    /**
     * Segment distances are computed on the projected coordinates, so the distance is in those
     * units and not in the units of Coordinate.distance used for a single point.
     */
    val p = p.toMRCV()
    var prev = first().toMRCV()

    var minDistance = Double.MAX_VALUE
    var idx = Pair(0, 0)

    // Each consecutive pair i-1, i forms a segment, and prev reuses the previous projection;
    // strict less-than keeps the earliest segment on ties.
    for (i in 1 until size) {
        val curr = this[i].toMRCV()
        val distance = distance(p, prev, curr)
        if (distance < minDistance) {
            idx = Pair(i - 1, i)
            minDistance = distance
        }
        prev = curr
    }

    return DistanceResult(minDistance, idx.first, idx.second)
}

// Distance from p to the segment a-b
private fun distance(p: Coordinate2d, a: Coordinate2d, b: Coordinate2d) : Double {
    val ab = (b - a)
    // A zero-length segment would divide by zero below, so it falls back to point distance.
    if (ab.x == 0.0 && ab.y == 0.0) return a.distance(p)
    // t is the projection of p onto ab as a fraction of its length; outside 0..1 the nearest point
    // is an endpoint, so t = 1.5 uses b.
    val t = ((p - a) dot ab) / (ab dot ab)
    return when {
        t < 0 -> a.distance(p)
        t > 1 -> b.distance(p)
        else -> p.distance(a + t * ab)
    }
}

internal fun LookUpTable.withMeasuredElevation(measuredElevation: Double?) : LookUpTable {
    if (measuredElevation == null) return this
    // Targets the last completed entry, or the first entry when none is completed.
    var lastEntryIdx = entries.indexOfLast { it.completed }.takeIf { it >= 0 } ?: 0
    // A measured elevation already stored is kept, and the table is returned unchanged.
    if (entries[lastEntryIdx].measuredElevation != null) return this
    // Entries are copied and the table rebuilt, leaving the original table untouched.
    val newEntries = entries.toMutableList()

    newEntries[lastEntryIdx] = newEntries[lastEntryIdx].copy(measuredElevation = measuredElevation)

    return copy(entries = newEntries)
}

/**
 * Applies the table update to this change's look-up table and returns a copy; a null elevation
 * returns the same instance.
 */
internal fun StateChange.withMeasuredElevation(elevation: Double?) : StateChange {
    if (elevation == null) return this
    val newLookUpTable = this.lookUpTable.withMeasuredElevation(elevation)
    return copy(lookUpTable = newLookUpTable)
}

/**
 * Indoor and outdoor are checked independently, each true when its type string is non-empty, so a
 * path can be both or neither.
 */
internal val PathDescription.isIndoor : Boolean
    get() = !properties?.indoorType.isNullOrEmpty()

internal val PathDescription.isOutdoor : Boolean
    get() = !properties?.outdoorType.isNullOrEmpty()
