package net.belteria.tracking

import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import java.util.Date
import kotlin.math.roundToInt
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.stopInfo.Info
import net.belteria.tracking.stopInfo.Parser

/**
 * Creates controllers; createInternal is the only kind.
 */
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
 * Tracks the device's GPS positions as LocationUpdate events, and the stop areas of the GIS data
 * (the app's assets, [STOP_AREAS]) that each position lies in: StopFound as the device enters an
 * area, StopUpdate while it stays, StopLost as it leaves.
 */
internal class LocationController(
    override val context: Context,
    private val configuration: Configuration,
) : Controller {
    private val logger = Logging.logger("Tracking")
    private val listeners = mutableListOf<Controller.Listener>()
    private var running = false
    private var locationEnabled = true
    /**
     * A getter, so the system service is looked up again at each use.
     */
    private val locationManager get() = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

    /**
     * An anonymous object with no overrides, which compiles only because GisProvider has no
     * abstract members.
     */
    override val gisProvider: GisProvider = object : GisProvider {}

    /** The stop areas of the GIS data, read once; none when the data can't be read. */
    private val stopAreas: List<Info> by lazy {
        // Lazy and caught: a tile that can't be read or parsed is logged once, never read again,
        // and tracking goes on without stops.
        runCatching { TileProvider.load(Parser(STOP_AREAS, context)) }
            .onFailure { logger.error(it) { "No GIS data: stops are not looked up" } }
            .getOrDefault(emptyList())
    }

    /** The stops the device was in at the last position. */
    private var stopsHere = listOf<Event.StopInfo>()

    /** The vehicles near the device; their coming and going carries the stops the device is in. */
    private val vehicles = VehicleTracking(::update) { stopsHere }

    private val locationListener = LocationListener { location ->
        val datetime = DateTime(Date(location.time))
        val coordinate = Coordinate(location.latitude, location.longitude)
        // A position without accuracy reports null here but looks stops up with 0, so only areas
        // at distance 0 from the point match.
        val accuracy = if (location.hasAccuracy()) location.accuracy.roundToInt() else null
        // isMock exists from API 31; older devices use the deprecated isFromMockProvider.
        val isMock = if (Build.VERSION.SDK_INT >= 31) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        // The position is reported, and handed to the vehicles, before the stop events of that
        // same position.
        update(
            Event(
                action = Event.Action.LocationUpdate,
                datetime = datetime,
                location = Event.Location(coordinate, accuracy, isMock),
            )
        )
        updateStops(coordinate, accuracy ?: 0, datetime)
    }

    /** The stop areas within [accuracy] metres of [position]: the ones left, found, and still there. */
    private fun updateStops(position: Coordinate, accuracy: Int, datetime: DateTime) {
        // The distance is measured in MRCV, the coordinates of the area geometries.
        val point = position.toMRCV()
        // Entries count only with includeEntries. parentId is the id up to its last ':' when the
        // id holds three or more, e.g. a:b:c:d gives a:b:c and a:b:c gives none.
        val here = stopAreas
            .filter { (configuration.stopInfo.includeEntries || !it.isEntry) && it.geometry.distance(point) <= accuracy }
            .map { it.toStopInfo() }
        val before = stopsHere
        // Set before any stop event goes out, so a vehicle event raised from a listener reads the
        // new stops through stopsAround.
        stopsHere = here
        // Areas match by id alone; a stayed area is reported with this position's values.
        val lost = before.filter { stop -> here.none { it.id == stop.id } }
        val (stayed, found) = here.partition { stop -> before.any { it.id == stop.id } }
        // Order lost, found, stayed: before {A, B} and now {B, C} give StopLost [A], StopFound
        // [C], StopUpdate [B]. StopUpdate comes at every position while an area still holds.
        if (lost.isNotEmpty()) update(Event(Event.Action.StopLost, datetime, stopInfo = lost))
        if (found.isNotEmpty()) update(Event(Event.Action.StopFound, datetime, stopInfo = found))
        if (stayed.isNotEmpty()) update(Event(Event.Action.StopUpdate, datetime, stopInfo = stayed))
    }

    /** A stop area as the tracking reports it; an area id (stop id and one more part) names its stop as parent. */
    private fun Info.toStopInfo() = Event.StopInfo(
        id = globalId,
        name = name,
        parentId = globalId.substringBeforeLast(':').takeIf { globalId.count { it == ':' } >= 3 },
        parentName = parentName,
        coordinate = coordinate.toWGS84(),
        omc = parentStation,
        nets = parts.map { Event.StopInfo.Net(it.name, it.zones) },
    )

    private fun update(event: Event) {
        // Kept so EnterVehicle and ExitVehicle carry the last position.
        event.location?.let { vehicles.location = it }
        // A copy, so a listener may add or remove listeners from within onUpdate.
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
        // The vehicles near are dropped with no ExitVehicle for them.
        vehicles.stop()
        locationManager.removeUpdates(locationListener)
    }

    override fun resumeTracking(previousEvents: List<Event>) {
        start()
    }

    override fun start() {
        // Running and the radio start even when location is off or permission is refused.
        running = true
        vehicles.start()
        if (!locationEnabled) return
        try {
            // GPS only, every 1000 ms at any distance; the listener runs on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // running stays true, and the vehicles are still followed.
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

    private companion object {
        /** The stop-info tile in the app's assets, read by [Parser] in the format of gis/version.json. */
        const val STOP_AREAS = "gis/stop_areas.bin"
    }

    override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
        if (type != Controller.Provider.Location) return
        // Kept while paused, so the next start honours it.
        locationEnabled = enabled
        if (running) {
            // Stops the current request before start asks again; start also starts the radio
            // again.
            locationManager.removeUpdates(locationListener)
            if (enabled) start()
        }
    }
}
