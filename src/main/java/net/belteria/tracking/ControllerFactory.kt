package net.belteria.tracking

import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.Date
import kotlin.math.roundToInt
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.gisprovider.GisProvider

object ControllerFactory {
    /**
     * A controller on the device's positions; [listener], when given, is added at once.
     */
    fun createInternal(context: Context, configuration: Configuration, listener: Controller.Listener?): Controller =
        LocationController(context, configuration).also { controller ->
            listener?.let { controller.addListener(it) }
        }
}

/**
 * Tracks the device's GPS positions as LocationUpdate events. Stops are not looked up, as no GIS
 * data is held ([Configuration.stopInfo]).
 */
internal class LocationController(
    override val context: Context,
    private val configuration: Configuration,
) : Controller {
    private val logger = Logging.logger("Tracking")
    private val listeners = mutableListOf<Controller.Listener>()
    private var running = false
    private var locationEnabled = true
    private val locationManager get() = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

    override val gisProvider: GisProvider = object : GisProvider {}

    // The stops around the device at a vehicle's coming and going: none until stops are found (#16).
    private val vehicles = VehicleTracking(::update) { null }

    private val locationListener = LocationListener { location ->
        update(
            Event(
                action = Event.Action.LocationUpdate,
                datetime = DateTime(Date(location.time)),
                location = Event.Location(
                    Coordinate(location.latitude, location.longitude),
                    if (location.hasAccuracy()) location.accuracy.roundToInt() else null,
                ),
            )
        )
    }

    private fun update(event: Event) {
        event.location?.let { vehicles.location = it }
        listeners.toList().forEach { it.onUpdate(event) }
    }

    override fun addListener(listener: Controller.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Controller.Listener) {
        listeners.remove(listener)
    }

    override fun isRunning(): Boolean = running

    override fun pause() {
        running = false
        vehicles.stop()
        locationManager.removeUpdates(locationListener)
    }

    override fun resumeTracking(previousEvents: List<Event>) {
        start()
    }

    override fun start() {
        running = true
        vehicles.start()
        if (!locationEnabled) return
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            logger.error(e) { "No location permission: positions are not tracked" }
        }
    }

    override fun start(event: Event) {
        update(event)
        start()
    }

    override fun stop() {
        pause()
    }

    override fun stop(event: Event) {
        pause()
        update(event)
    }

    override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
        if (type != Controller.Provider.Location) return
        locationEnabled = enabled
        if (running) {
            locationManager.removeUpdates(locationListener)
            if (enabled) start()
        }
    }
}
