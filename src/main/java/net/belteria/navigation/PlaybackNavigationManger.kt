/*
 * Replays a recorded navigation session: a private Controller re-emits the recorded events on the
 * main scope with their recorded time gaps. A NavigationManagerImpl, built from the journey of the
 * first recorded state change, consumes those events. Beside the caller's listener, an extra
 * listener changes the replay speed on each state change and completes a job when navigation
 * stops. The controller's own completion also completes that job, so wait() returns on whichever
 * comes first. The other NavigationManager calls go straight to the inner manager.
 */
package net.belteria.navigation

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.gisprovider.GisProvider
import net.belteria.navigation.logging.NavigationLogger
import net.belteria.navigation.util.MemoryRecorder
import net.belteria.tracking.Controller
import net.belteria.tracking.Event

class PlaybackNavigationManger(
    configuration: NavigationManager.Configuration,
    listener: NavigationManager.Listener,
    record: Record,
) : NavigationManager {
    /**
     * Completed either when the replay job ends or when navigation stops; wait() suspends on it.
     */
    private val job = Job()
    private val trackingController = TrackingController(record.events)
    /**
     * Handed to the inner manager after the caller's listener; it ties the replay speed to
     * navigation states and ends the wait when navigation stops.
     */
    private val completeListener = object : NavigationManager.Listener {
        override fun onStateChange(change: StateChange) {
            val state = change.state

            // Speed divides each recorded gap, so under DestinationReached a 10 s gap between
            // events takes 0.1 s; any other state leaves the current speed unchanged.
            when (state) {
                State.Walk            -> trackingController.speed = configuration.playback.walkSpeed
                State.EnterVehicle    -> trackingController.speed = configuration.playback.enterVehicleSpeed
                State.ExitVehicle     -> trackingController.speed = configuration.playback.exitVehicleSpeed
                State.DestinationReached -> trackingController.speed = 100.0
                else -> {}
            }
        }

        // Completing the job here lets wait() return even when recorded events remain unplayed.
        override fun onStopNavigation() {
            job.complete()
        }

        override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
            // NOP
        }

        override fun onVehicleInfoResponse(result: Int, code: Int) {
            // NOP
        }

        override fun onVehicleInfoUpdate(lineId: String?, serviceList: List<String>) {
            // NOP
        }
    }
    private val navigationManager: NavigationManager

    init {
        // Sends log output to the console at DEBUG level by changing the shared logging
        // Configuration object, not state held by this instance.
        ConsoleOutputAppender.let {
            Configuration.addAppender(it)
        }
        Configuration.setLogLevel(LoggingLevel.DEBUG)

        // Registered before any replay is launched, so start() attaches it to each replay job; it
        // fires on cancellation as well as on a normal end.
        trackingController.invokeOnCompletion { job.complete() }

        val recorder = MemoryRecorder()
        val logger = NavigationLogger("Navigation", recorder)
        val behaviors = Behaviors.defaults(logger)
        // Needs at least one recorded state change that carries a journey: an empty list throws an
        // index error and a null journey throws a null-pointer error.
        val journey = record.stateChanges[0].journey!!
        // The trailing lambda supplies the playback controller as the inner manager's Controller,
        // so the recorded events drive it.
        navigationManager = NavigationManagerImpl(
            configuration,
            recorder,
            logger,
            Recalculation.NoRecalculation,
            behaviors,
            listOf(listener, completeListener),
            journey,
        ) { trackingController }
    }

    /**
     * Suspends the caller until the replay ends or navigation stops.
     */
    suspend fun wait() = job.join()

    override fun stop() = navigationManager.stop()

    override val avatarActions: List<Action>
        get() = navigationManager.avatarActions

    override fun performAction(type: Action.Type) = navigationManager.performAction(type)

    override fun recalculateFromCoordinate(lat: Double, lon: Double) = navigationManager.recalculateFromCoordinate(lat, lon)

    /**
     * Controller that replays a fixed event list instead of tracking live. The launched job sets
     * the timing, and the running flag decides whether each event is delivered.
     */
    private class TrackingController(
        private val events: List<Event>,
    ): Controller {
        private var running = false
        private var job: Job? = null

        // Read at every delay, so a change takes effect from the next gap onward.
        var speed: Double = 1.0

        private val listeners = mutableListOf<Controller.Listener>()
        private val scope = MainScope()

        // Kept so that start() can attach every handler to each job it launches.
        private val completionHandlers = mutableListOf<(Throwable?) -> Unit>()

        fun invokeOnCompletion(handler: (Throwable?) -> Unit) {
            completionHandlers.add(handler)
        }

        override val gisProvider: GisProvider
            get() = TODO("Not yet implemented")

        override fun addListener(listener: Controller.Listener) {
            listeners.add(listener)
        }

        override fun removeListener(listener: Controller.Listener) {
            listeners.remove(listener)
        }

        override val context: Context
            get() = TODO("DummyTrackingController does not support `getContext()`")

        override fun isRunning(): Boolean = running

        // Only clears the flag: the replay job keeps running and time keeps passing, so the events
        // due in the meantime are lost rather than held back.
        override fun pause() {
            running = false
        }

        // previousEvents is ignored; if the paused replay job is still active, start() lets it go
        // on from its current place.
        override fun resumeTracking(previousEvents: List<Event>) {
            running = true
            start()
        }

        override fun start() {
            running = true
            // A replay that is still running is continued; otherwise a fresh replay is launched
            // from the first event; events must be non-empty.
            if (job?.isActive == true) return
            val j = scope.launch {
                var previousTime = events[0].datetime
                // With datetimes 100, 103 and 109 at speed 2, the first event is delivered at
                // once, the second 1.5 s later and the third 3 s after that.
                events.forEach { event ->
                    val diffSecs = event.datetime - previousTime
                    // Replay the recorded gap between events, scaled by the playback speed
                    delay(diffSecs.toDuration(DurationUnit.SECONDS) / speed)
                    if (!isActive) return@launch
                    previousTime = event.datetime
                    // Events that fall within a pause are not delivered.
                    if (!running) return@forEach

                    // Iterates over a copy so that a listener may add or remove listeners inside
                    // onUpdate.
                    listeners.toList().forEach { listener ->
                        listener.onUpdate(event)
                    }
                }
            }
            // Handlers are attached to each new job, so they run again for every launched replay.
            completionHandlers.forEach { j.invokeOnCompletion(it) }
            job = j
        }

        // Delivers the given event at once, then starts the timed replay or lets a running one
        // continue.
        override fun start(event: Event) {
            listeners.toList().forEach { listener ->
                listener.onUpdate(event)
            }
            start()
        }

        // Cancelling the job runs the completion handlers, which completes the outer job as well.
        override fun stop() {
            running = false
            job?.cancel(message = "Navigation stopped")
        }

        // Unlike stop(), this still delivers the given event to listeners after the replay is
        // cancelled.
        override fun stop(event: Event) {
            running = false
            job?.cancel(message = "Navigation stopped")
            listeners.toList().forEach { listener ->
                listener.onUpdate(event)
            }
        }

        override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
            // NOP
        }
    }
}
