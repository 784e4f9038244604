/*
 * Decides from tracking events when a planned public-transport trip has drifted from reality, and
 * then requests fresh trips over HTTP and turns them into candidate state changes. The interface
 * has a do-nothing object and a Default implementation. Default dispatches on the state of the
 * look-up table's current entry to an enter-vehicle, exit-vehicle or walk check. Each check
 * compares the event against the plan using configured thresholds and a per-state throttle, then
 * hands off to recalc or the wrong-stop path, which query trips and build new look-up tables.
 * Default keeps mutable state across calls: the last known coordinate, a recalculation counter and
 * each throttle's last trigger time.
 */
package net.belteria.navigation

import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.efa.model.Location
import net.belteria.navigation.http.HTTP
import net.belteria.navigation.logging.Logger
import net.belteria.navigation.util.asLocation
import net.belteria.navigation.util.debugString
import net.belteria.navigation.util.findClosestLineSegment
import net.belteria.navigation.util.isLastExitVehicle
import net.belteria.tracking.Event

interface Recalculation {
    suspend fun check(event: Event, lookUpTable: LookUpTable): RecalcResult

    suspend fun recalcFromCurrentEntry(lookUpTable: LookUpTable): RecalcResult

    suspend fun recalcFromCoordinate(coordinate: Coordinate, lookUpTable: LookUpTable): RecalcResult

    /**
     * Pairs the candidate state changes with the look-up table they were computed against; the
     * Default paths always pass the caller's table unchanged as previousLookUpTable.
     */
    data class RecalcResult(
            val stateChanges: List<StateChange>,
            val previousLookUpTable: LookUpTable
    ) {
        /**
         * Only the state changes count, so a result carrying a real previous table but no changes
         * is still empty.
         */
        fun isEmpty() = stateChanges.isEmpty()

        companion object {
            val empty = RecalcResult(listOf(), LookUpTable.empty)
        }
    }

    /**
     * Returns the shared empty result from every method and keeps no state, which turns
     * recalculation off entirely.
     */
    object NoRecalculation : Recalculation {
        override suspend fun check(event: Event, lookUpTable: LookUpTable): RecalcResult {
            return RecalcResult.empty
        }

        override suspend fun recalcFromCurrentEntry(lookUpTable: LookUpTable): RecalcResult {
            return RecalcResult.empty
        }

        override suspend fun recalcFromCoordinate(coordinate: Coordinate, lookUpTable: LookUpTable): RecalcResult {
            return RecalcResult.empty
        }

    }

    class Default(
            val config: NavigationManager.Configuration.Recalc,
            private val http: HTTP,
            logger: Logger
    ): Recalculation {
        private val logger = logger.named("Recalc")

        /**
         * Set by check from every event that has a location and by recalcFromCoordinate; read only
         * by recalcFromLastCoord, which returns empty while this is still null.
         */
        private var lastLocation: Coordinate? = null
        /**
         * Used only to tag log lines; it grows on every recalc call, including ones whose request
         * fails.
         */
        private var numRecalculations: Int = 0

        // Minimum time between two recalculations per state
        private val envThrottle = Throttle(30.seconds)
        /**
         * The three throttles are separate, so a recalculation in one state never delays one in
         * another state.
         */
        private val exvThrottle = Throttle(2.minutes)
        private val walkThrottle = Throttle(20.seconds)

        override suspend fun check(event: Event, lookUpTable: LookUpTable): RecalcResult {
            // The location is stored before dispatching, so events in states without a check still
            // update the walk origin.
            val location = event.location
            if (location != null) {
                lastLocation = location.wgs84
            }
            // States other than these three never trigger a recalculation.
            return when (lookUpTable.currentEntry.state) {
                State.EnterVehicle -> checkEnterVehicle(event, lookUpTable)
                State.ExitVehicle -> checkExitVehicle(event, lookUpTable)
                State.Walk -> checkWalk(event, lookUpTable)
                else -> RecalcResult.empty
            }
        }

        /**
         * Unlike check, this path skips thresholds and throttles; only EnterVehicle and Walk have
         * a defined origin, and every other state gives an empty result.
         */
        override suspend fun recalcFromCurrentEntry(lookUpTable: LookUpTable): RecalcResult {
            return when(lookUpTable.currentEntry.state) {
                State.EnterVehicle -> recalcFromCurrentStop(lookUpTable)
                State.Walk -> recalcFromLastCoord(lookUpTable)
                else -> RecalcResult.empty
            }
        }

        /**
         * The coordinate becomes the last known location, so later walk recalculations start there too.
         */
        override suspend fun recalcFromCoordinate(coordinate: Coordinate, lookUpTable: LookUpTable): RecalcResult {
            lastLocation = coordinate
            return recalcFromLastCoord(lookUpTable)
        }

        private suspend fun recalcFromCurrentStop(lookUpTable: LookUpTable): RecalcResult {
            val origin = lookUpTable.currentEntry
            val destination = lookUpTable.destinationEntry
            // Both ends must resolve to a Location, otherwise nothing is requested.
            val originLocation = origin.asLocation() ?: return RecalcResult.empty
            val destinationLocation = destination.asLocation() ?: return RecalcResult.empty
            return recalc(lookUpTable, originLocation, destinationLocation)
        }

        private suspend fun recalcFromLastCoord(lookUpTable: LookUpTable): RecalcResult {
            // Without any coordinate seen yet there is no origin, so the result is empty.
            val origin = lastLocation ?: return RecalcResult.empty
            val originLocation = origin.asLocation() ?: return RecalcResult.empty
            val destinationLocation = lookUpTable.destinationEntry.asLocation() ?: return RecalcResult.empty
            return recalc(lookUpTable, originLocation, destinationLocation)
        }

        /**
         * Every new trip found becomes one state change, ordered with the trip departing closest
         * to now first.
         */
        private suspend fun recalc(lookUpTable: LookUpTable, origin: Location, destination: Location): RecalcResult {
            numRecalculations += 1
            val id = "($numRecalculations):"
            logger.info(id) { "Recalculating from '${origin.queryId()}' to '${destination.queryId()}" }

            // Asks for up to five trips, with the request time shifted back by 120 from now so
            // that departures just missed are still included.
            val result = http.tripRequest {
                odvs = listOf(origin, destination)
                calcNumberOfTrips = 5
                dateTime = DateTime().minus(120)
                immediateStart = true
            }
            // A failed request is logged and yields an empty result, not an exception.
            result.exceptionOrNull()?.let {
                logger.error { "TripRequest failed: $it" }
                return RecalcResult.empty
            }
            val journeys = result.getOrNull()
            if (journeys.isNullOrEmpty()) {
                logger.info(id) { "No trips found" }
                return RecalcResult.empty
            }
            logger.info(id) { "Found trips:\n${journeys.joinToString("\n") { it.debugString }}" }
            val now = DateTime()
            // The first entry of every new table must have a departure time, since the sort
            // dereferences it with !!; e.g. with now 10:00, trips leaving 09:59 and 10:05 sort as
            // 09:59 (gap 1 min) before 10:05 (gap 5 min).
            val newLookUpTables = journeys.map {
                LookUpTable.fromJourney(it)
            }.sortedBy {
                (it.entries.first().departureTime!! - now).absoluteValue
            }.let { lookUpTables ->
                if (lookUpTable.currentEntry.state != State.ExitVehicle)
                    return@let lookUpTables
                // when exiting a vehicle, keep only results that start by entering a vehicle
                lookUpTables.filter {
                    // While the user is still in a vehicle, only plans that begin by boarding are
                    // kept, so the result can hold no state changes even when trips were found.
                    it.entries.first().state == State.EnterVehicle
                }
            }.map { newLut ->
                if (lookUpTable.currentEntry.state == State.ExitVehicle && newLut.entries.first().state == State.EnterVehicle) {
                    // prepend the first stop of the current leg to the first leg of the new trip
                    val oldStop = lookUpTable.journey.legs!![lookUpTable.currentEntry.ptIndex].stopSequence!![0]

                    // Puts the first stop of the leg being ridden (found via ptIndex) in front of
                    // the new first leg and makes it that leg's origin; e.g. current leg [A, B, C]
                    // and new first leg [D, E] give [A, D, E] with origin A.
                    val fixedJourney = newLut.journey.run {
                        val newLegs = legs!!.toMutableList().apply {
                            val firstLeg = this[0]
                            val oldStops = firstLeg.stopSequence!!
                            val newStopSequence = listOf(oldStop) + oldStops
                            this[0] = firstLeg.copy(
                                    origin = oldStop,
                                    stopSequence = newStopSequence
                            )
                        }
                        this.copy(legs = newLegs)
                    }
                    // The patched journey is rebuilt into a table so that entries[1] below refers
                    // to the first entry after the one for the prepended stop.
                    val fixedLut = fixedJourney.let { LookUpTable.fromJourney(it) }
                    // skip the first entry
                    val restrictionStartTime = lookUpTable.entries.first().departureTime
                    // Passes the old table's first departure time rather than the new trip's,
                    // together with the second entry of the patched table.
                    fixedLut.stateChange(
                            restrictionStartTime,
                            fixedLut.entries[1]
                    )
                } else {
                    // Every other new table is passed with its own first departure time and first
                    // entry.
                    newLut.stateChange(
                            newLut.entries.first().departureTime,
                            newLut.entries.first()
                    )
                }
            }
            return RecalcResult(newLookUpTables, lookUpTable)
        }

        /**
         * Compares the current entry's planned departure with the event time; e.g. planned 10:00
         * and event 10:03 give an offset of 3 minutes, which triggers only if it reaches
         * enterVehicleMaxOffset and the 30-second throttle has elapsed.
         */
        private suspend fun checkEnterVehicle(
                event: Event,
                lookUpTable: LookUpTable
        ): RecalcResult {
            // this is only called, if state is enter_vehicle

            val stopPlanned = lookUpTable.currentEntry.departureTime!!
            val datetime = event.datetime
            val diffToPlanned = (stopPlanned - datetime).absoluteValue
            val offset = diffToPlanned.seconds
            if (offset < config.enterVehicleMaxOffset) {
                return RecalcResult.empty
            }
            // Because ifElapsed is inline, the return inside the block leaves checkEnterVehicle
            // directly; the throttle time is set before the request, so a failed request also
            // blocks retries.
            envThrottle.ifElapsed(event.datetime) {
                logger.info("EN_V:") {
                    "Starting Recalculation. $offset >= ${config.enterVehicleMaxOffset}"
                }
                return recalcFromCurrentStop(lookUpTable)
            }
            return RecalcResult.empty
        }

        /**
         * Reacts only to StopFound events, and uses the first reported stop, preferring its parent
         * id so that a platform matches its station's entry.
         */
        private suspend fun checkExitVehicle(
                event: Event,
                lookUpTable: LookUpTable
        ): RecalcResult {
            // this is only called, if state is exit_vehicle
            if (event.action != Event.Action.StopFound) {
                return RecalcResult.empty
            }
            val stopInfo = event.stopInfo?.firstOrNull() ?: return RecalcResult.empty
            val gid = stopInfo.parentId ?: stopInfo.id
            val datetime = event.datetime
            // Searches all entries of the table, including stops already passed, for one with the
            // reported stop id.
            val destinationEntry = lookUpTable.entries.firstOrNull { e ->
                e.stopGid == gid
            }
            if (destinationEntry == null) {
                // A stop that appears nowhere in the plan goes to the distance-based check instead
                // of the timing check.
                return checkExitVehicleWrongStop(lookUpTable, stopInfo, event)
            }
            // An entry without an arrival time gives no basis for comparison, so nothing happens.
            val stopPlanned = destinationEntry.arrivalTime ?: return RecalcResult.empty
            val diffToPlanned = (stopPlanned - event.datetime).absoluteValue
            val offset = diffToPlanned.seconds
            if (offset < config.exitVehicleMaxOffset) {
                return RecalcResult.empty
            }
            exvThrottle.ifElapsed(datetime) {
                logger.info("EX_V:") {
                    "stop_found for ${destinationEntry.name} is off by over ${config.exitVehicleMaxOffset} minutes."
                }
                val destination = lookUpTable.destinationEntry
                // The matched stop becomes the new origin, so the recalculated trip starts where
                // the user actually is according to the stop report.
                val origin = destinationEntry
                val originLocation = origin.asLocation() ?: return RecalcResult.empty
                val destinationLocation = destination.asLocation() ?: return RecalcResult.empty
                return recalc(lookUpTable, originLocation, destinationLocation)
            }
            return RecalcResult.empty
        }

        /**
         * Handles a reported stop that is not in the plan: if it lies far from the current route's
         * shape, trips are requested through it and the one arriving there closest to the event
         * time is taken.
         */
        private suspend fun checkExitVehicleWrongStop(
                lookUpTable: LookUpTable,
                stop: Event.StopInfo,
                event: Event
        ): RecalcResult {
            val originEntry = lookUpTable.firstEntryForPT(lookUpTable.currentEntry)
            val destinationEntry = lookUpTable.destinationEntry

            val stopPosition = stop.coordinate ?: return RecalcResult.empty
            val stopCoords = lookUpTable.currentEntry.coords ?: return RecalcResult.empty
            val result = stopCoords.findClosestLineSegment(stopPosition)
            // Uses <=, so a stop exactly at exitVehicleMaxDistance still counts as on the route;
            // this path does not consult any throttle.
            if (result.distance <= config.exitVehicleMaxDistance) {
                return RecalcResult.empty
            }
            logger.info("EX_V:") {
                val stopName = stop.parentName ?: stop.name
                "stop '$stopName is not on current route and off by more than ${config.exitVehicleMaxDistance} meters. Attempting recalculation."
            }
            // Three points force the trip through the observed stop: the boarding stop of the
            // current ride, the reported stop, then the final destination.
            val result2 = http.tripRequest {
                odvs = listOf(
                        Location(originEntry.stopGid, originEntry.name, Location.Type.STOP.efaValue),
                        Location(stop.parentId ?: stop.id, stop.parentName ?: stop.name, Location.Type.STOP.efaValue),
                        Location(destinationEntry.stopGid ?: destinationEntry.efaId, destinationEntry.name, Location.Type.ANY.efaValue)
                )
                // Prefers the actual over the planned boarding time, shifted back by 120; if both
                // are missing, the request gets a null dateTime.
                dateTime = (originEntry.actualDepartureTime ?: originEntry.departureTime)?.minus(120)
            }
            result2.exceptionOrNull()?.let {
                logger.error(it) { "TripRequest failed" }
                return RecalcResult.empty
            }
            val journeys = result2.getOrNull()
            // Only null is caught here; an empty list reaches minByOrNull, which returns null, and
            // the method returns empty there.
            if (journeys == null) {
                logger.info("EX_V") { "No matching trip found." }
                return RecalcResult.empty
            }
            val lookUpTables = journeys.map {
                LookUpTable.fromJourney(it)
            }
            logger.info("EX_V") { "Found trips:\n${lookUpTables.joinToString("\n") { it.debugString }}" }
            // Trips that lack the stop get Double.MAX_VALUE as arrival and so sort last; e.g. with
            // the event at 10:10, a trip arriving 10:08 (120 s off) beats one arriving 10:15 (300
            // s off).
            val result3 = lookUpTables.minByOrNull {
                val arrival = it.entries.firstOrNull { e -> e.stopGid == (stop.parentId ?: stop.id) }?.arrivalTime
                val diff = event.datetime.secondsSince1970 - (arrival?.secondsSince1970 ?: Double.MAX_VALUE)
                diff.absoluteValue
            } ?: return RecalcResult.empty
            val entries = result3.entries
            // indexOfFirst gives -1 when the stop is missing, which can happen when no trip
            // contains it; the method then returns empty.
            val newDestinationIdx = entries.indexOfFirst { e ->
                e.stopGid == (stop.parentId ?: stop.id)
            }
            if (newDestinationIdx < 0) {
                return RecalcResult.empty
            }
            val _newDestination = entries[newDestinationIdx]
            val newDestination = result3.run {
                // When isLastExitVehicle reports the matched entry, the entry after it becomes the
                // target instead.
                if (isLastExitVehicle(_newDestination)) {
                    entries[newDestinationIdx + 1]
                } else _newDestination
            }
            // A single state change is returned, and it passes null as the time.
            return RecalcResult(
                    listOf(result3.stateChange(null, newDestination)),
                    lookUpTable
            )
        }

        /**
         * Triggers when an accurate enough position lies at least walkMaxDistance from the current
         * entry's path and the 20-second throttle has elapsed; the recalculation then starts at
         * this position, because check already stored it as lastLocation.
         */
        private suspend fun checkWalk(
                event: Event,
                lookUpTable: LookUpTable
        ): RecalcResult {
            // this is only called, if state is walk
            val accuracy = event.location ?: return RecalcResult.empty
            val userPosition = accuracy.wgs84 ?: return RecalcResult.empty
            // A fix with unknown accuracy, or one worse than walkMaxAccuracy, is ignored rather
            // than risk a false detour.
            if (accuracy.accuracy == null || accuracy.accuracy!! > config.walkMaxAccuracy) {
                return RecalcResult.empty
            }
            val entry = lookUpTable.currentEntry
            val stopCoords = entry.coords ?: return RecalcResult.empty
            if (entry.mot == 99) {
                // no recalculation for mot 99
                return RecalcResult.empty
            }
            val result = stopCoords.findClosestLineSegment(userPosition)
            // Unlike the exit check, this uses <, so exactly walkMaxDistance already counts as off
            // route.
            if (result.distance < config.walkMaxDistance) {
                return RecalcResult.empty
            }
            walkThrottle.ifElapsed(event.datetime) {
                logger.info("W:") {
                    "Max distance to route exceeded: ${result.distance.roundToInt()}m > ${config.walkMaxDistance.roundToInt()}m"
                }
                return recalcFromLastCoord(lookUpTable)
            }
            return RecalcResult.empty
        }

        /**
         * Keeps the time a guarded block last ran, and records that time only when the block is
         * allowed to run.
         */
        data class Throttle(
                val minElapsedTime: Duration,
                var lastCheck: DateTime = DateTime().minus(86400)
        ) {

            fun reset(dateTime: DateTime) {
                lastCheck = dateTime
            }

            /**
             * The comparison is strict; e.g. with 20 seconds and a trigger at 12:00:00, an event
             * at 12:00:20 is still blocked while 12:00:21 passes.
             */
            fun isElapsed(now: DateTime): Boolean {
                val elapsedTime = (now - lastCheck).seconds
                return elapsedTime > minElapsedTime
            }

            /**
             * Being inline lets the block return from the calling check; resetting first means the
             * interval counts even if the block returns early or throws.
             */
            inline fun ifElapsed(now: DateTime, block: () -> Unit) {
                if (isElapsed(now)) {
                    reset(now)
                    block()
                }
            }
        }

    }
}
