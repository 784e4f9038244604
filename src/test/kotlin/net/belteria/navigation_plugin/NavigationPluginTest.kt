/*
 * Drives the navigation plugin through a Host that records every line it passes to its callback,
 * then reads the plugin's events back out of those lines as JSON. Each test sends a method over
 * CHANNEL with call. It then polls with await until enough events of one type have arrived,
 * letting the host idle between checks. The companion loads the journey of the first stateChange
 * in a recorded tram trip and starts StandIns once for the class. startNavigation sends that
 * journey together with CONFIG. Events pile up in lines for the whole test, so the counts given to
 * await include earlier events of the same type.
 */
package net.belteria.navigation_plugin

import java.io.File
import net.belteria.host.Host
import net.belteria.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationPluginTest {
    companion object {
        /**
         * Every method call goes to this channel name.
         */
        const val CHANNEL = "belteria.navigation/methodChannel"
        /**
         * Marks a recorded line as an event; events() strips this exact prefix, trailing space
         * included, and parses the rest as a JSON object.
         */
        const val EVENT = "~ belteria.navigation/eventChannel event "
        /**
         * Sent with every start: efa gives the journey planner's base URL, and playback sets the
         * walk, enter-vehicle and exit-vehicle speeds.
         */
        const val CONFIG = """{"efa":"http://127.0.0.1:18083/efa","playback":{"walkSpeed":100.0,"enterVehicleSpeed":100.0,"exitVehicleSpeed":100.0}}"""
        /**
         * The journey object is serialized back to text because tests build variants of it by
         * string replacement, so the substrings they replace must occur in it.
         */
        val journey: String = JSONObject(File("example/assets/flutter_assets/navigation/tram-301.json").readText())
            .getJSONArray("stateChanges").getJSONObject(0).getJSONObject("journey").toString()

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.start()
    }

    /**
     * JUnit makes a new instance for each test, so this list starts empty in each test and only
     * one test clears it by hand.
     */
    private val lines = mutableListOf<String>()
    private val host = Host { lines += it }

    /**
     * Re-scans every recorded line on each call, so events come back in arrival order; lines
     * without the EVENT prefix are skipped.
     */
    private fun events() = lines.filter { it.startsWith(EVENT) }
        .map { JSONObject(it.removePrefix(EVENT)) }

    /** The events of [type] once [count] of them have come. */
    private fun await(type: String, count: Int = 1): List<JSONObject> {
        // A 15-second wall-clock deadline for the whole wait.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            val found = events().filter { it.getString("type") == type }
            // Returns every matching event, not just the first count of them, so callers take the
            // second one with [1].
            if (found.size >= count) return found.map { it.getJSONObject("data") }
            // Lets the host run between polls so that queued work can emit further events.
            host.idle(20)
        }
        // The message lists every event seen, showing what did arrive before the timeout.
        throw AssertionError("no $count $type events in ${events()}")
    }

    /**
     * Any answer other than Success fails the test with a ClassCastException; the value is
     * compared as the plugin gives it, often the string "" or "null".
     */
    private fun call(method: String, arguments: Any? = null) = (host.call(CHANNEL, method, arguments) as Host.Answer.Success).value

    private fun startNavigation(initialJourney: String = journey): JSONObject {
        // An accepted start answers the empty string.
        assertEquals("", call("startNavigation", mapOf("initialJourney" to initialJourney, "config" to CONFIG)))
        // single() fails if more than one stateChange has arrived, so this helper fits only the
        // first start in a test.
        return await("stateChange").single()
    }

    private fun List<JSONObject>.states() = map { it.getInt("state") }

    /**
     * The first leg's planned departure; tests use it to tell which journey a stateChange carries.
     */
    private fun JSONObject.departure() = getJSONObject("journey").getJSONArray("legs").getJSONObject(0)
        .getJSONObject("origin").getString("departureTimePlanned")

    @Test
    fun startNavigationPlaybackReplaysTheRecordToTheDestination() {
        // recordPath is a path under the app's assets, unlike the file path read in the companion.
        assertEquals("", call("startNavigationPlayback", mapOf("recordPath" to "navigation/tram-301.json", "config" to CONFIG)))
        // Playback runs by itself to its end, so stopNavigation is awaited first; after that,
        // every earlier event is already in lines and is read directly.
        await("stopNavigation")
        assertEquals(listOf(1, 2, 3), events().filter { it.getString("type") == "stateChange" }.map { it.getJSONObject("data") }.states())
        assertEquals(51.50488, await("location").first().getDouble("latitude"), 0.0)
        assertEquals("vrr:20301::H", await("vehicleInfo").single().getString("lineId"))
    }

    @Test
    fun startNavigationStartsAndBindsTheServiceAndSendsTheFirstState() {
        val first = startNavigation()
        // The first state is 1, with both ptIndex and index at 0.
        assertEquals(listOf(1, 0, 0), listOf(first.getInt("state"), first.getInt("ptIndex"), first.getInt("index")))
        assertEquals("2026-12-14T09:00:00Z", first.departure())
    }

    @Test
    fun aLiveNavigationSendsTheDevicesPositions() {
        startNavigation()
        // Injects a device fix; its float accuracy of 8f comes back in the event as the integer 8.
        host.position(51.5052, 7.103, 8f)
        val location = await("location").single()
        assertEquals(51.5052, location.getDouble("latitude"), 0.0)
        assertEquals(8, location.getInt("accuracy"))
    }

    @Test
    fun theVehicleNearAnswersAStopRequest() {
        // The journey on a line of the on-board units' table (route 12, trip 1), as the planner names it.
        startNavigation(journey.replace("vrr:20301::H", "ves:40012: :R:j26"))
        call("performAction", "NextEntry")
        // Presents the vehicle with route 12 and trip 1, the pair the comment above names for the
        // replaced line id.
        host.vehicle(12, 1)
        val info = await("vehicleInfo").single()
        assertEquals("ves:40012: :R:j26", info.getString("lineId"))
        // The vehicle offers three services.
        assertEquals(3, info.getJSONArray("services").length())
        call("performAction", "VehicleRequestStop")
        val response = await("vehicleInfoResponse").single()
        // The stop request answers with result 1 and code 1.
        assertEquals(listOf(1, 1), listOf(response.getInt("result"), response.getInt("code")))
        // With no arguments the vehicle goes away, and the second vehicleInfo carries a null
        // lineId.
        host.vehicle()
        assertTrue(await("vehicleInfo", 2)[1].isNull("lineId"))
    }

    @Test
    fun getNavigationActionsAnswersTheCurrentStatesActions() {
        // Before any start the answer is the string "null", not a null value.
        assertEquals("null", call("getNavigationActions"))
        startNavigation()
        // Right after a start there are four actions, in this order.
        assertEquals("""[{"type":"AlreadyOnVehicle"},{"type":"VehicleLost"},{"type":"DestinationArrived"},{"type":"Stop"}]""", call("getNavigationActions"))
        call("performAction", "NextEntry")
        // After NextEntry only DestinationArrived and Stop remain.
        assertEquals("""[{"type":"DestinationArrived"},{"type":"Stop"}]""", call("getNavigationActions"))
    }

    @Test
    fun performActionMovesOnAndVehicleLostAsksTheJourneyPlanner() {
        startNavigation()
        // VehicleLost yields a second stateChange, still in state 1, whose planned departure
        // differs from the first journey's, which shows a newly planned journey.
        call("performAction", "VehicleLost")
        val recalculated = await("stateChange", 2)[1]
        assertEquals(1, recalculated.getInt("state"))
        assertNotEquals("2026-12-14T09:00:00Z", recalculated.departure())
        call("performAction", "NextEntry")
        call("performAction", "DestinationArrived")
        // The four states count the start's stateChange too: 1 from the start, 1 after
        // recalculation, then 2 and 3.
        assertEquals(listOf(1, 1, 2, 3), await("stateChange", 4).states())
        await("stopNavigation")
    }

    @Test
    fun stopNavigationEndsTheNavigationAndTheService() {
        startNavigation()
        call("stopNavigation")
        await("stopNavigation")
        // Once stopped, the actions answer the string "null" again, as before any start.
        assertEquals("null", call("getNavigationActions"))
    }

    @Test
    fun aStartAfterStopNavigationBuildsTheNewJourney() {
        // later differs from journey only in its departure hour, so departure() shows which
        // journey a stateChange carries.
        val later = journey.replace("T09:", "T10:")
        startNavigation()
        // A start while one runs is ignored; once that one stopped, a start builds its own.
        call("startNavigation", mapOf("initialJourney" to later, "config" to CONFIG))
        // Gives the ignored second start time to emit any event before the stop.
        host.idle(300)
        call("stopNavigation")
        await("stopNavigation")
        // Without clearing, first() below would return the old journey's stateChange rather than
        // the new one's.
        lines.clear()
        call("startNavigation", mapOf("initialJourney" to later, "config" to CONFIG))
        assertEquals("2026-12-14T10:00:00Z", await("stateChange").first().departure())
    }

    @Test
    fun stopServiceLeavesTheNavigationUnreachable() {
        startNavigation()
        call("stopService")
        // Once the service is stopped, the actions answer the string "null" even though the
        // navigation was never stopped.
        assertEquals("null", call("getNavigationActions"))
        call("performAction", "NextEntry")
        host.idle(100)
        // await returns every stateChange so far, so a size of 1 shows that NextEntry produced no
        // new state after the start's.
        assertEquals(1, await("stateChange").size)
    }

    @Test
    fun getLogfilePathsListsTheLogAndTheRecord() {
        // Before any start the answer is a null value, not a list.
        assertEquals(null, call("getLogfilePaths"))
        startNavigation()
        // The record is written from the first change of state on.
        call("performAction", "NextEntry")
        // The list holds the log file and exactly one file whose name starts with "record-";
        // single() fails on zero or two record files.
        val paths = call("getLogfilePaths") as List<*>
        assertTrue(paths.any { (it as String).endsWith("/logs/BELTERIA_NAVIGATION.log") })
        val record = paths.map { File(it as String) }.single { it.name.startsWith("record-") }
        assertTrue(record.readText().contains("de:05513:1001"))
    }

    @Test
    fun recalculateFromCoordinateWalksFromThereToTheDestination() {
        startNavigation()
        // Starts a recalculation from the given coordinate.
        call("recalculateFromCoordinate", mapOf("lat" to 51.5061, "lon" to 7.1))
        val change = await("stateChange", 2)[1]
        // The recalculated journey begins in state 0.
        assertEquals(0, change.getInt("state"))
        val legs = change.getJSONObject("journey").getJSONArray("legs")
        // The coordinate id puts longitude before latitude: lon 7.1 and lat 51.5061 give
        // coord:7.1:51.5061 with the WGS84 suffix.
        assertEquals("coord:7.1:51.5061:WGS84[dd.ddddd]", legs.getJSONObject(0).getJSONObject("origin").getString("id"))
        assertEquals("de:05513:1003", legs.getJSONObject(1).getJSONObject("destination").getString("id"))
    }
}
