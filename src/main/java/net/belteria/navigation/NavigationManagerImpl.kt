/*
 * Runs a navigation session over a journey: tracking events come in through onUpdate, Behaviors
 * turns them into state changes, and each change is applied to a list of look-up tables and
 * reported to the listeners. A change can carry a notBefore time, in which case it is held in
 * delayedStateChange until an event at or after that time arrives. When Behaviors returns nothing,
 * a recalculation check runs on a background coroutine, and its result is applied back on the main
 * dispatcher through the list overload of performStateChange. Mutable state shared across these
 * paths is lookUpTables (active table first), delayedStateChange, recalcJob, currentVehicle and
 * currentElevation. Stopping ends tracking and uploads the recorded events as a bundle.
 */
package net.belteria.navigation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.efa.model.Journey
import net.belteria.navigation.http.httpClient
import net.belteria.navigation.logging.Logger
import net.belteria.navigation.util.LoggingListener
import net.belteria.navigation.util.Recorder
import net.belteria.navigation.util.debugString
import net.belteria.navigation.util.equalsLineId
import net.belteria.navigation.util.fromEvents
import net.belteria.navigation.util.isLastExitVehicle
import net.belteria.navigation.util.withMeasuredElevation
import net.belteria.tracking.Bundle
import net.belteria.tracking.Connectible
import net.belteria.tracking.Controller
import net.belteria.tracking.Event

/**
 * Construction has side effects: it reports the initial state to the listeners, creates tracking
 * through trackingInitFn, registers itself as the tracking listener and starts tracking.
 */
class NavigationManagerImpl internal constructor(
    private val configuration: NavigationManager.Configuration,
    private val recorder: Recorder,
    private val logger: Logger,
    private val recalculation: Recalculation,
    private val behaviors: Behaviors,
    listeners: List<NavigationManager.Listener>,
    initialJourney: Journey,
    trackingInitFn: () -> Controller
) : NavigationManager, Controller.Listener {

    // The active table is always the first one, followed by the alternatives
    private var lookUpTables: List<LookUpTable>
    /**
     * first() would throw on an empty list, but lookUpTables starts with one table and
     * updateLookupTables always puts the active schedule at the head.
     */
    private val activeLookUpTable: LookUpTable get() = lookUpTables.first()
    /**
     * Created on first access, which is the addListener call in init.
     */
    private val tracking: Controller by lazy(trackingInitFn)
    private val listeners: List<NavigationManager.Listener>
    private val scope: CoroutineScope
    /**
     * Held change waiting for its notBefore time; while it is set, Behaviors is consulted with the
     * held change's table instead of lookUpTables.
     */
    private var delayedStateChange: StateChange? = null
    /**
     * Vehicle matching the current entry's line, needed by performVehicleAction to send requests.
     */
    private var currentVehicle: Event.VehicleInfo? = null
    /**
     * At most one recalculation is tracked; new state changes and user-triggered recalculations
     * cancel it, and checkRecalculation starts one only when none is active.
     */
    private var recalcJob: Job? = null
    /**
     * Last altitude estimate, attached to every single state change through withMeasuredElevation;
     * a null altitude clears it.
     */
    private var currentElevation: Double? = null

    /**
     * Reading this also initialises tracking if it has not been created yet.
     */
    private val context: Context get() = tracking.context

    init {
        // LoggingListener is appended last, so it is notified after every supplied listener.
        this.listeners = listeners + LoggingListener(logger)
        scope = MainScope()
        lookUpTables = listOf(LookUpTable.fromJourney(initialJourney))
        // Built from the current time and current entry so listeners have a state before the first
        // tracking event arrives.
        val initialStateChange = activeLookUpTable.stateChange(DateTime(), activeLookUpTable.currentEntry)
        informListeners { it.onStateChange(initialStateChange) }
        // The listener is registered before start so no early event is missed.
        tracking.addListener(this)
        tracking.start()
    }

    override fun onUpdate(event: Event) {
        // Every event is recorded, including those that cause no state change, so the uploaded
        // bundle holds the full history.
        recorder.addEvent(event)

        when (event.action) {
            Event.Action.LocationUpdate -> {
                // A LocationUpdate is expected to carry a location with WGS84 coordinates; the
                // non-null assertions throw otherwise.
                val location = event.location!!
                location.wgs84!!.let { coord ->
                    informListeners {
                        it.onLocationUpdate(
                            coord.lat,
                            coord.lon,
                            location.accuracy ?: -1
                        )
                    }
                }
            }

            Event.Action.VehicleUpdate -> {
                onVehicleUpdate(event.vehicleInfo ?: emptyList())
            }

            Event.Action.AltitudeUpdate -> {
                currentElevation = event.altitude?.estimatedHeight
            }

            else -> {
            }
        }

        // Copied to a local so the null check smart-casts.
        val delayed = delayedStateChange
        val stateChange = if (delayed == null) {
            // A null result means no change for this event, so a background recalculation check is
            // started and the method returns.
            val newStateChange = behaviors.onUpdate(lookUpTables, event.datetime, event) ?: run {
                checkRecalculation(event)
                return
            }
            // Example: notBefore 12:05:00 and this event at 12:04:30; the change is parked, and an
            // event at 12:05:10 later applies it through the else branch.
            newStateChange.notBefore?.let {
                val scheduledAt = it.format("HH:mm:ss")
                logger.info { "Received state change ${newStateChange.state.abbrev} scheduled at $scheduledAt" }
                delayedStateChange = newStateChange
                return
            }
            newStateChange
        } else {
            // A scheduled state change is due once its time has come
            if (delayed.notBefore!! <= event.datetime) {
                delayedStateChange = null
                performStateChange(delayed, "Changing state because of scheduled state change")
                return
            }
            // A null result keeps the held change waiting; a new change replaces it and is applied
            // at once.
            val newStateChange = behaviors.onUpdate(delayed.lookUpTable, event.datetime, event) ?: return
            delayedStateChange = null
            newStateChange
        }

        // Builds only the log text; stop events list distinct parent ids and names.
        val details = when (event.action) {
            Event.Action.LocationUpdate -> event.location?.wgs84.debugString
            Event.Action.AltitudeUpdate -> "${event.altitude?.estimatedHeight!!} m"
            Event.Action.StopFound,
            Event.Action.StopLost,
            Event.Action.StopUpdate -> event.stopInfo
                ?.map { "${it.parentId ?: it.id} ${it.parentName ?: it.name}" }
                ?.distinct()
                ?.joinToString(",")
            else -> ""
        }
        performStateChange(stateChange, "Changing state because of ${event.action}: $details")
    }

    /**
     * Empty list clears the vehicle and reports no line; if the current entry has no line id,
     * currentVehicle and listeners are left untouched.
     */
    private fun onVehicleUpdate(vehicles: List<Event.VehicleInfo>) {
        if (vehicles.isEmpty()) {
            currentVehicle = null
            informListeners { it.onVehicleInfoUpdate(null, emptyList()) }
            return
        }
        val currentLineId = activeLookUpTable.currentEntry.lineId
        if (currentLineId != null) {
            // No match sets currentVehicle to null, yet listeners still receive the line id with
            // an empty service list.
            val vehicle = vehicles.firstOrNull { it.id.equalsLineId(currentLineId) }
            currentVehicle = vehicle
            // Each service is serialised to its own JSON string.
            val services = (vehicle?.connectible?.services ?: emptyList()).map { service ->
                Json.encodeToString(Connectible.Service.serializer(), service)
            }
            informListeners {
                it.onVehicleInfoUpdate(
                    currentLineId,
                    services
                )
            }
        }
    }

    /**
     * Handles recalculation results, where the first change is the preferred schedule and the rest
     * are alternatives; a single element goes to the single-change overload.
     */
    private fun performStateChange(stateChange: List<StateChange>, logString: String) {
        if (stateChange.size == 1) {
            return performStateChange(stateChange = stateChange.first(), logString)
        }

        val currentEntry = activeLookUpTable.currentEntry
        // While waiting to board, a candidate with the same line and trip code counts as the same
        // trip; otherwise a candidate whose entries equal the current and future entries does.
        val sameTripStateChange = when (currentEntry.state) {
            State.EnterVehicle -> stateChange.firstOrNull {
                it.lookUpTable.currentEntry.lineId == activeLookUpTable.currentEntry.lineId &&
                        it.lookUpTable.currentEntry.tripCode == activeLookUpTable.currentEntry.tripCode
            }

            else -> {
                val currentAndFutureEntries = activeLookUpTable.currentAndFutureEntries
                stateChange.firstOrNull {
                    it.lookUpTable.entries == currentAndFutureEntries
                }
            }
        }
        if (sameTripStateChange == null) {
            // Example: current departure 10:20 and the last candidate departs 10:10; the planned
            // trip is still reachable, so nothing changes.
            if (currentEntry.state == State.EnterVehicle) {
                val currentDeparture = currentEntry.departureTime
                val recalcDeparture = stateChange.last().lookUpTable.currentEntry.departureTime
                if (currentDeparture != null && recalcDeparture != null && currentDeparture > recalcDeparture) {
                    logger.debug { "Skipping state change as the users trip is still possible." }
                    return
                }
            }

            // The first candidate becomes active and all candidates are kept as alternatives,
            // minus any equal to the active one.
            updateLookupTables(
                activeSchedule = stateChange.first().lookUpTable,
                other = stateChange.map { it.lookUpTable }
            )
            informListeners { it.onStateChange(stateChange.first()) }

        } else {
            logger.debug { "Current trip is still possible" }

            // Computed before updateLookupTables replaces the active table.
            val sameTrip = activeLookUpTable.isSameTrip(sameTripStateChange.lookUpTable)

            updateLookupTables(
                activeSchedule = sameTripStateChange.lookUpTable,
                other = stateChange.map { it.lookUpTable }
            )
            // Listeners hear about the change only when the matching candidate is a different
            // trip.
            if (!sameTrip)
                informListeners { it.onStateChange(sameTripStateChange) }
        }

        behaviors.onStateChange(activeLookUpTable)

        // Reaching the last exit automatically requests a stop, which needs currentVehicle to have
        // a connectible.
        if (activeLookUpTable.isLastExitVehicle(activeLookUpTable.currentEntry)) {
            performAction(Action.Type.VehicleRequestStop)
        }

        when (activeLookUpTable.currentEntry.state) {
            State.DestinationReached -> {
                stop()
            }
            else -> {
            }
        }
    }

    /**
     * Example: active A and other [A, B] gives [A, B].
     */
    private fun updateLookupTables(
        activeSchedule: LookUpTable,
        other: List<LookUpTable>
    ) {
        val freshOther =
            other.filterNot { it == activeSchedule }
        lookUpTables = listOf(activeSchedule) + freshOther
    }

    private fun performStateChange(stateChange: StateChange, logString: String) {
        // Cancels any running recalculation; the coroutines check isActive before applying their
        // result.
        recalcJob?.cancel()
        val newStateChange = stateChange.withMeasuredElevation(currentElevation)

        logger.info { logString }
        recorder.addStateChange(newStateChange)

        // Checked against the old active table before it is replaced; a same-trip change is
        // reported with departureHni cleared.
        val sameTrip = activeLookUpTable.isSameTrip(newStateChange.lookUpTable)

        // The single-change path keeps only the new table, dropping earlier alternatives.
        updateLookupTables(newStateChange.lookUpTable, listOf(newStateChange.lookUpTable))
        // The recorder keeps the uncleared change.
        informListeners { it.onStateChange(if (sameTrip) newStateChange.copy(departureHni = null) else newStateChange) }
        behaviors.onStateChange(activeLookUpTable)

        if (activeLookUpTable.isLastExitVehicle(activeLookUpTable.currentEntry)) {
            performAction(Action.Type.VehicleRequestStop)
        }

        when (newStateChange.state) {
            State.DestinationReached -> {
                stop()
            }
            else -> {
            }
        }
    }

    /**
     * Listeners are told first; the upload is launched on scope after tracking has stopped.
     */
    override fun stop() {
        informListeners { it.onStopNavigation() }
        tracking.stop()
        tracking.removeListener(this)
        uploadTrackingBundle()
    }

    /**
     * Recomputed from Behaviors on every access.
     */
    override val avatarActions: List<Action> get() {
        val actions = behaviors.avatarActions(activeLookUpTable)
        logger.info { "getAvatarActions() -> ${actions.map { it.type }}" }
        return actions
    }

    /**
     * Vehicle requests go to the connectible, recalculation types recompute from the current
     * entry, and types not listed are ignored.
     */
    override fun performAction(type: Action.Type) {
        logger.info { "performAction($type)" }
        when (type) {
            Action.Type.VehicleRequestStop,
            Action.Type.VehicleRequestService,
            Action.Type.VehicleRequestDoorSignal -> performVehicleAction(type)

            Action.Type.RecalculateFromCurrentLocation,
            Action.Type.VehicleLost -> recalcFromCurrentEntry()

            // Advances to the next entry stamped with the current time; nothing happens when there
            // is no next entry.
            Action.Type.AlreadyOnVehicle,
            Action.Type.NextEntry -> activeLookUpTable.nextEntry?.let {
                val stateChange = activeLookUpTable.stateChange(DateTime(), it)
                performStateChange(stateChange, "Changing state: user selected '${type.name}'")
            }

            Action.Type.DestinationArrived,
            Action.Type.InitiateTrip -> {
                val next = activeLookUpTable.nextMainEntry
                // Jumps to the next main entry with no timestamp.
                val stateChange = activeLookUpTable.stateChange(null, next)
                performStateChange(stateChange, "Changing state: user selected '${type.name}'")
            }

            Action.Type.Stop -> {
                this.stop()
            }
            else -> {
            }
        }
    }

    /**
     * Like a user's recalculation, from the given position instead of the current entry.
     */
    override fun recalculateFromCoordinate(lat: Double, lon: Double) {
        // Cancels the previous recalculation so only the latest result is applied; isActive is
        // checked before and after switching to Main, and only the first resulting change is used.
        recalcJob?.cancel()
        recalcJob = scope.launch(Dispatchers.Default) {
            val result = recalculation.recalcFromCoordinate(Coordinate(lat, lon), activeLookUpTable)
            if (!this.isActive || result.isEmpty()) return@launch
            withContext(Dispatchers.Main) {
                if (isActive) {
                    performStateChange(
                        stateChange = result.stateChanges.first(),
                        logString = "Recalculation"
                    )
                }
            }
        }
    }

    private fun performVehicleAction(action: Action.Type) {
        // Requests need the matched vehicle's connectible; without it the request is only logged.
        val connectible = currentVehicle?.connectible
        if (connectible == null) {
            logger.error("VehicleAction:") { "Requested $action but `currentVehicle?.connectible` is null" }
            return
        }
        logger.info("VehicleAction:") { "Requesting $action" }
        // Request codes understood by the vehicle's connectible
        val code = when (action) {
            Action.Type.VehicleRequestStop -> 1
            Action.Type.VehicleRequestService -> 2
            Action.Type.VehicleRequestDoorSignal -> 4
            else -> return
        }
        // The result is passed to listeners along with the request code.
        connectible.requestService(code) { result ->
            logger.info("VehicleAction:") { "Result: $code" }
            informListeners { res ->
                res.onVehicleInfoResponse(result, code)
            }
        }
    }

    private fun uploadTrackingBundle() {
        // The recording is saved even when no upload is configured.
        val rec = recorder.save()
        val uploadConfig = configuration.bundleUpload
        if (uploadConfig == null) {
            logger.info { "Skipped bundle upload. (config = ${configuration.bundleUpload})" }
            return
        }
        // No bundle means no upload.
        val bundle = Bundle.fromEvents(rec.events, context, uploadConfig) ?: return
        scope.launch {
            runCatching {
                httpClient.post(uploadConfig.url) {
                    setBody(bundle)
                    contentType(ContentType.Application.Json)
                    timeout {
                        // 60 seconds becomes 60000 ms for the request timeout.
                        requestTimeoutMillis = 60.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
                    }
                }
            }.onFailure {
                // A failed upload is only logged, not retried.
                logger.error(it) { "Exception while uploading tracking bundle" }
            }
        }
    }

    /**
     * Each listener runs inside runCatching, so one failing listener does not stop the rest, and
     * its exception is discarded.
     */
    private fun informListeners(function: (NavigationManager.Listener) -> Unit) {
        listeners.forEach {
            runCatching {
                function.invoke(it)
            }
        }
    }

    private fun checkRecalculation(event: Event) {
        // Runs only when no job exists or the last one has finished or been cancelled, so events
        // arriving during a check do not start another one.
        if (recalcJob?.isActive != true) {
            recalcJob = scope.launch(Dispatchers.Default) {
                // activeLookUpTable is read on the background thread when the check runs, not when
                // the event arrived.
                val result = recalculation.check(event, activeLookUpTable)
                if (!this.isActive) {
                    logger.info { "Recalculation canceled" }
                    return@launch
                }

                if (result.isEmpty()) return@launch

                withContext(Dispatchers.Main) {
                    if (isActive) {
                        // The full candidate list goes to the list overload for same-trip
                        // matching.
                        performStateChange(
                            stateChange = result.stateChanges,
                            logString = "Recalculation"
                        )
                    } else {
                        logger.info { "Recalculation canceled" }
                    }
                }
            }
        }
    }

    /**
     * Same flow as recalculateFromCoordinate, starting from the current entry; only the first
     * resulting change is applied.
     */
    private fun recalcFromCurrentEntry() {
        recalcJob?.cancel()
        recalcJob = scope.launch(Dispatchers.Default) {
            val result = recalculation.recalcFromCurrentEntry(activeLookUpTable)
            if (!this.isActive || result.isEmpty()) return@launch
            withContext(Dispatchers.Main) {
                if (isActive) {
                    performStateChange(
                        stateChange = result.stateChanges.first(),
                        logString = "Recalculation"
                    )
                }
            }
        }
    }

}
