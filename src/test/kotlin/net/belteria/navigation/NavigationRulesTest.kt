package net.belteria.navigation

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.efa.model.EFACoord
import net.belteria.efa.model.Journey
import net.belteria.efa.model.Leg
import net.belteria.efa.model.Location
import net.belteria.navigation.http.HTTP
import net.belteria.navigation.logging.NavigationLogger
import net.belteria.navigation.util.MemoryRecorder
import net.belteria.standin.StandIns
import net.belteria.tracking.Controller
import net.belteria.tracking.ControllerFactory
import net.belteria.tracking.Event
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.common.util.Context as BelteriaContext
import net.belteria.tracking.Configuration as TrackingConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }

    private val logger = NavigationLogger("Test", MemoryRecorder())
    /** The record's day, moved to today: the recalculation's throttles start a day before the clock's now. */
    private val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()
    /**
     * Every occurrence of the recorded day is replaced before parsing, and a failed parse makes !!
     * throw while the test instance is being built.
     */
    private val record = Record.fromJson(File("example/assets/flutter_assets/navigation/tram-301.json").readText().replace("2026-12-14", today))!!
    /**
     * The tram journey is taken from the first state change; walkThenTram below reuses its legs
     * and its first stop.
     */
    private val tram = record.stateChanges[0].journey!!
    /**
     * Each call builds a new Recalculation, so its throttle state starts fresh in every test that
     * uses it.
     */
    private fun recalculation() = Recalculation.Default(
        NavigationManager.Configuration.Recalc(), HTTP(EFA.fromUrl("http://127.0.0.1:18083/efa", "efa")!!, null), logger
    )

    /**
     * Times are shifted to today in the same way as the record, so they line up with the journey's
     * planned times.
     */
    private fun time(iso: String) = ISO8601Formatter.parse(iso.replace("2026-12-14", today))!!

    /**
     * Builds a location update at the given point with the given accuracy; the time defaults to
     * the current clock.
     */
    private fun at(lat: Double, lon: Double, accuracy: Int, datetime: DateTime = DateTime()) =
        Event(Event.Action.LocationUpdate, datetime, location = Event.Location(Coordinate(lat, lon), accuracy))

    /** A walk from near Hans-Sachs-Haus to the tram at the main station, then the tram. */
    private val walkThenTram = Journey(
        listOf(
            Leg(
                origin = Location(id = "coord:7.09955:51.50841:WGS84[dd.ddddd]", type = "coord", name = "Position",
                    departureTimePlanned = time("2026-12-14T08:55:00Z")),
                destination = tram.legs!![0].stopSequence!![0],
                coords = listOf(EFACoord(Coordinate(51.50841, 7.09955)), EFACoord(Coordinate(51.50486, 7.10244))),
            ),
        ) + tram.legs!!
    )

    @Test
    fun trackingFindsUpdatesAndLosesTheStopAreasOfTheGisData() {
        val app = RuntimeEnvironment.getApplication()
        // Fine location permission is granted before start, because the simulated fixes come from
        // the GPS provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val events = mutableListOf<Event>()
        val tracking = ControllerFactory.createInternal(
            BelteriaContext(app), TrackingConfiguration(StopInfoProviderConfiguration(false)),
            object : Controller.Listener { override fun onUpdate(event: Event) { events += event } }
        )
        tracking.start()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // In Gelsenkirchen Hbf's stop area, in it again, then 180 m away.
        listOf(51.50490 to 7.10250, 51.50480 to 7.10240, 51.50650 to 7.10100).forEachIndexed { i, (lat, lon) ->
            shadowOf(locationManager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
                // elapsedRealtimeNanos grows by 2 s per fix (2, 4 and 6 s), so each fix is later
                // than the one before it.
                latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = (i + 1) * 2_000_000_000L
            })
            // Idling the main looper delivers each fix before the next one is simulated.
            shadowOf(Looper.getMainLooper()).idle()
        }
        tracking.stop()
        val stops = events.filter { it.action != Event.Action.LocationUpdate }
        // The first fix enters the area, the second stays in it and the 180 m fix leaves it, which
        // gives found, update and lost in that order.
        assertEquals(listOf(Event.Action.StopFound, Event.Action.StopUpdate, Event.Action.StopLost), stops.map { it.action })
        val area = stops.map { it.stopInfo!!.single() }.distinct().single()
        assertEquals(listOf("de:05513:1001:1", "de:05513:1001", "Gelsenkirchen Hbf", listOf("vrr")),
            listOf(area.id, area.parentId, area.parentName, area.nets!!.map { it.name }))
        assertEquals(51.50486, area.coordinate!!.lat, 1e-5)
    }

    @Test
    fun enterVehicleRecalculatesOnceTheDepartureIsTwoMinutesOffAndThenWaits() = runBlocking {
        val table = LookUpTable.fromJourney(tram)
        val recalculation = recalculation()
        // At 09:01:59 nothing changes; one second later, at 09:02:00, the check produces state
        // changes.
        assertTrue(recalculation.check(at(51.50486, 7.10244, 5, time("2026-12-14T09:01:59Z")), table).isEmpty())
        val result = recalculation.check(at(51.50486, 7.10244, 5, time("2026-12-14T09:02:00Z")), table)
        assertFalse(result.isEmpty())
        // Every new table is positioned at the main station's parent stop, the same id that the
        // tracking test reads as parentId.
        assertTrue(result.stateChanges.all { it.lookUpTable.currentEntry.stopGid == "de:05513:1001" })
        assertTrue(recalculation.check(at(51.50486, 7.10244, 5, time("2026-12-14T09:02:30Z")), table).isEmpty())
    }

    @Test
    fun walkRecalculatesFromThePositionOnlyWhenAnAccurateFixIsOffTheRoute() = runBlocking {
        val table = LookUpTable.fromJourney(walkThenTram)
        val recalculation = recalculation()
        // This fix lies between the walk's two route points, so nothing is recalculated.
        assertTrue(recalculation.check(at(51.5066, 7.1010, 10), table).isEmpty())
        // The off-route point with accuracy 60 is ignored; the same point with accuracy 10, below,
        // triggers the recalculation.
        assertTrue(recalculation.check(at(51.5010, 7.1060, 60), table).isEmpty())
        val result = recalculation.check(at(51.5010, 7.1060, 10), table)
        assertFalse(result.isEmpty())
        val first = result.stateChanges.first().lookUpTable
        assertEquals(State.Walk, first.currentEntry.state)
        // The new origin id is built from the fix as lon:lat with trailing zeros dropped, so
        // 7.1060 becomes 7.106 and 51.5010 becomes 51.501.
        assertEquals("coord:7.106:51.501:WGS84[dd.ddddd]", first.journey.legs!![0].origin!!.id)
    }

    @Test
    fun behavioursMoveTheStateOnRecordedEvents() {
        val behaviors = Behaviors.defaults(logger)
        // Each event is applied at its own datetime; null means the behaviours made no change.
        fun LookUpTable.on(event: Event) = behaviors.onUpdate(this, event.datetime, event)

        val boarded = LookUpTable.fromJourney(tram).on(record.events[1])!!
        assertEquals(State.ExitVehicle to 1, boarded.state to boarded.index)
        val arrived = boarded.lookUpTable.on(record.events[4])!!
        assertEquals(State.DestinationReached, arrived.state)
        // The fourth recorded event makes no change on the boarded table.
        assertNull(boarded.lookUpTable.on(record.events[3]))

        val walking = LookUpTable.fromJourney(walkThenTram)
        val atPlatform = Event(Event.Action.StopFound, stopInfo = listOf(Event.StopInfo("de:05513:1001:1", "Gleis 1", "de:05513:1001")))
        // Reaching the platform's stop area during the walk switches to EnterVehicle for leg 1,
        // which is the tram.
        assertEquals(State.EnterVehicle to 1, walking.on(atPlatform)!!.let { it.state to it.ptIndex })
        // A fix beside the stop has the same effect as the StopFound event.
        assertEquals(State.EnterVehicle, walking.on(at(51.50480, 7.10240, 5))!!.state)
        assertNull(walking.on(at(51.50700, 7.10100, 5)))
    }
}
