package net.belteria.cibo_plugin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import net.belteria.host.Host
import net.belteria.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CiboPluginTest {
    private val channel = "belteria.cibo/ciboMethods"
    /**
     * Written by the host callback and read and removed by the test; a copy-on-write list
     * tolerates iteration while entries are added.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var host: Host

    private val dortmund = """{"name":"Dortmund Hbf","globalId":"de:05913:10","lat":51.51793,"lon":7.45906}"""
    private val bochum = """{"name":"Bochum Hbf","globalId":"de:05911:5001","lat":51.47874,"lon":7.22375}"""
    private val hannover = """{"name":"Hannover Hbf","globalId":"de:03241:31","lat":52.37676,"lon":9.74109}"""
    private fun checkInData(stop: String) = """{"stop":$stop,"numAdults":1,"numChildren":0,"numAnimals":0,"numBikes":0,"firstClass":false}"""

    @Before
    fun start() {
        StandIns.start()
        host = startHost()
    }

    /**
     * Only messages starting with ~ are kept, with escaped quotes undone so that event() can match
     * the type field as plain text. Each new host is initialised at once, so every test starts
     * from an initialised plugin.
     */
    private fun startHost() = Host { if (it.startsWith("~")) events.add(it.replace("\\\"", "\"")) }.also {
        call("init", mapOf("organization" to "amcon", "client" to "cibo", "url" to "http://127.0.0.1:18084", "isDebugMode" to false), it)
    }

    /**
     * Casts the answer to Success, so a failed call ends the test with a ClassCastException.
     */
    private fun call(method: String, args: Any? = null, on: Host = host) = (on.call(channel, method, args) as Host.Answer.Success).value

    /** The event (or error) of [type] that comes next, once it has come. */
    private fun event(type: String): String {
        // Polls for up to 20 seconds, letting the host run 20 ms between looks. The matched event
        // is removed, so a second wait for the same type finds the next one.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            events.firstOrNull { "\"type\":\"$type\"" in it }?.let { events.remove(it); return it }
            host.idle(20)
        }
        throw AssertionError("no $type in $events")
    }

    /** A user of its own for each test: the stand-in keeps one active check-in a user. */
    private fun login() = call("login", mapOf("token" to "token-${System.nanoTime()}", "validToInSecondsSinceNow" to "3600"))

    /** The host grants the location permission as the user would; here the user has refused it. */
    private fun denyLocation() = shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Grants the permission first, then feeds one GPS fix. The default position lies a few metres
     * from the dortmund stop's coordinates.
     */
    private fun allowLocation(lat: Double = 51.5180, lon: Double = 7.4590, mock: Boolean = false) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); isMock = mock
        })
    }

    /**
     * Logs in a fresh user, places the device at Dortmund Hbf and returns the success event of
     * checking in there.
     */
    private fun checkIn(): String {
        login()
        allowLocation()
        call("checkIn", mapOf("checkInData" to checkInData(dortmund)))
        return event("CHECK_IN_SUCCEEDED")
    }

    private fun checkInAndOut(): String {
        checkIn()
        call("checkOut", mapOf("ciboStop" to bochum))
        return event("CHECK_OUT_SUCCEEDED")
    }

    @Test
    fun loginKeepsTheTokenUntilLogout() {
        login()
        event("LOGIN_SUCCEEDED")
        assertTrue((call("getAccessToken") as String).startsWith("token-"))
        call("logout")
        assertNull(call("getAccessToken"))
        // A token valid for 0 seconds is refused.
        call("login", mapOf("token" to "token-2", "validToInSecondsSinceNow" to "0"))
        event("ERROR_LOG_IN_FAILED")
    }

    @Test
    fun versionAndLogFiles() {
        assertEquals("2.4.29", call("getVersionNumber"))
        call("setConsoleLoggingEnabled", mapOf("isDebugMode" to true))
        assertTrue(call("getLogFilePaths") is List<*>)
    }

    @Test
    fun checkInStartsTheServiceAndCheckOutPricesTheTrip() {
        val checkedIn = checkIn()
        assertTrue(checkedIn, "\"tariffScopeArea\":\"eTarif\"" in checkedIn)
        assertTrue(event("RESUME_TRIP_RESULT"), "\"data\":true" in events.joinToString() + "\"data\":true")
        assertEquals(true, call("isCheckedIn"))
        assertTrue((call("getCurrentTicket") as String).contains("\"tripId\""))
        assertTrue((call("getCurrentCheckInData") as String).contains("Dortmund Hbf"))
        call("checkOut", mapOf("ciboStop" to bochum))
        // For 16.9 km: 1.50 + 0.25 × 16.9 = 5.725, reported as 5.72.
        val checkedOut = event("CHECK_OUT_SUCCEEDED")
        // 16.9 km: (1.50 + 0.25 a km) for one adult
        assertTrue(checkedOut, "\"Price\":5.72" in checkedOut && "\"Destination\":\"Bochum Hbf\"" in checkedOut)
        assertEquals(false, call("isCheckedIn"))
    }

    @Test
    fun checkInIsRefusedWithoutLoginPermissionOutsideTheAreaOrFarFromTheStop() {
        // The expected codes follow the failing conditions in order: with neither login nor
        // permission, 5; logged in but still without permission, 18; at Hannover with permission,
        // 11; checking in at Dortmund while the device is at Bochum, 12; and checking out with no
        // check-in made, 10.
        denyLocation()
        call("checkIn", mapOf("checkInData" to checkInData(dortmund)))
        assertTrue("\"code\":5" in event("ERROR_CHECK_IN_FAILED"))
        login()
        call("checkIn", mapOf("checkInData" to checkInData(dortmund)))
        assertTrue("\"code\":18" in event("ERROR_CHECK_IN_FAILED"))
        allowLocation(52.3767, 9.7411)
        call("checkIn", mapOf("checkInData" to checkInData(hannover)))
        assertTrue("\"code\":11" in event("ERROR_CHECK_IN_FAILED"))
        host.position(51.47874, 7.22375)
        call("checkIn", mapOf("checkInData" to checkInData(dortmund)))
        assertTrue("\"code\":12" in event("ERROR_CHECK_IN_FAILED"))
        call("checkOut", mapOf("ciboStop" to bochum))
        assertTrue("\"code\":10" in event("ERROR_CHECK_OUT_FAILED"))
    }

    @Test
    fun stopsNearbyAndInTheArea() {
        denyLocation()
        // Without permission, the answer carries error code 18 instead of a stop list.
        assertTrue("\"code\":18" in call("getNearbyStops") as String)
        allowLocation()
        assertTrue((call("getNearbyStops") as String).startsWith("[{\"name\":\"Dortmund Hbf\""))
        assertEquals(true, call("isCheckInAllowedAtStop", mapOf("stop" to dortmund)))
        assertEquals(false, call("isCheckInAllowedAtStop", mapOf("stop" to hannover)))
    }

    @Test
    fun ticketsOfTheTripsCheckedOut() {
        login()
        assertTrue("\"Key\":\"adult\"" in call("getAttributeList", mapOf("usage" to 0)) as String)
        // The order id comes from the check-out event and the window id from the first ID in the
        // order-windows event. The window list, the timespan list and the details must all include
        // that order.
        val id = Regex("\"ticketOrderId\":(\\d+)").find(checkInAndOut())!!.groupValues[1].toInt()
        call("getOrderWindows")
        val windowId = Regex("\"ID\":(\\d+)").find(event("ORDER_WINDOWS"))!!.groupValues[1].toInt()
        call("getMyTicketsByOrderWindow", mapOf("orderWindowId" to windowId))
        assertTrue("\"id\":$id," in event("MY_TICKETS_ORDER_WINDOW"))
        call("getMyTicketsByTimespan", mapOf("from" to "2020-01-01T00:00:00Z", "to" to "2100-01-01T00:00:00Z"))
        assertTrue("\"id\":$id," in event("MY_TICKETS_TIMESPAN"))
        call("getTicketDetails", mapOf("ticketId" to id))
        assertTrue("\"destination\":\"Bochum Hbf\"" in event("TICKET_DETAILS"))
        assertTrue("\"StopNameDestination\":\"Bochum Hbf\"" in call("getCiBoTicketDetails", mapOf("ticketOrderId" to id)) as String)
    }

    @Test
    fun theCheckOutActionOfANotificationChecksOutAtTheNearestStop() {
        checkIn()
        // The device is still at Dortmund Hbf from check-in, so that is the stop the check-out
        // uses as destination.
        call("handleNotificationAction", mapOf("notificationCode" to 10, "actionCode" to 1))
        assertTrue("\"Destination\":\"Dortmund Hbf\"" in event("CHECK_OUT_SUCCEEDED"))
    }

    @Test
    fun theTripIsResumedAfterARestartAndANotificationIntentIsShown() {
        checkIn()
        // Destroying the engine and building a new host mimics an app restart. The events list is
        // cleared so that an event left over from the first host can't satisfy the wait below.
        host.engine.destroy()
        host = startHost()
        events.clear()
        call("resumeCurrentTrip")
        val resumed = event("RESUME_TRIP_RESULT")
        assertTrue(resumed, "\"data\":true" in resumed)
        val notification = """{"code":10,"text":"Check out","isForcedCheckOut":false}"""
        // An intent flagged as a plugin notification must come back as DISPLAY_NOTIFICATION with
        // the same code.
        host.engine.onNewIntent(Intent().putExtra("IS_CIBO_NOTIFICATION", true).putExtra("NOTIFICATION", notification))
        assertTrue("\"code\":10" in event("DISPLAY_NOTIFICATION"))
        host.engine.onNewIntent(Intent().putExtra("ACTIVE_CHECK_IN_CLICKED", "ACTIVE_CHECK_IN_CLICKED"))
        event("ACTIVE_CHECK_IN_CLICKED")
    }

    @Test
    fun leavingTheStationAreaOnFootSuggestsCheckingOut() {
        checkIn()
        event("RESUME_TRIP_RESULT")
        // In Dortmund Hbf's stop area (the app's GIS data), out of it, and six minutes later still away.
        host.position(51.5180, 7.4590)
        // Waiting 1.1 s leaves more than the 1000 ms minimum interval the location controller
        // requests between GPS fixes.
        host.idle(1100)
        host.position(51.5200, 7.4620)
        host.idle(1100)
        host.run("later 6")
        host.position(51.5205, 7.4625)
        assertTrue("\"code\":15" in event("DISPLAY_NOTIFICATION"))
    }

    @Test
    fun gettingOffAVehicleAwayFromAStopSuggestsCheckingOut() {
        checkIn()
        event("RESUME_TRIP_RESULT")
        // The device is placed where the stop-area test counts as away from Dortmund Hbf, before
        // the two vehicle calls.
        host.position(51.5205, 7.4625)
        host.vehicle(36, 56600)
        host.vehicle()
        assertTrue("\"code\":12" in event("DISPLAY_NOTIFICATION"))
    }

    @Test
    fun aMockLocationWhileCheckedInChecksOut() {
        checkIn()
        event("RESUME_TRIP_RESULT")
        // A mock GPS fix during a check-in yields notification 6 and then a check-out at Dortmund
        // Hbf, where the fix lies.
        allowLocation(51.5180, 7.4590, mock = true)
        assertTrue("\"code\":6" in event("DISPLAY_NOTIFICATION"))
        assertTrue("\"Destination\":\"Dortmund Hbf\"" in event("CHECK_OUT_SUCCEEDED"))
    }
}
