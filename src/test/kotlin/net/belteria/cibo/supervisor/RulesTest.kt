/*
 * Feeds each check-in supervisor rule a hand-built series of events and checks which notification
 * code or check-out decision each event yields. Rules keep state between calls, so each list goes
 * in order to one rule instance. A fresh instance is made wherever a scenario must start clean.
 */
package net.belteria.cibo.supervisor

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.factory.ETarif
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    private val start = DateTime(1_800_000_000.0)
    /**
     * Builds an event the given minutes after start at longitude 7.4; by default it is a
     * LocationUpdate at latitude 51.5 with no stops.
     */
    private fun at(minutes: Int, action: Event.Action = Event.Action.LocationUpdate, lat: Double = 51.5, stops: List<Event.StopInfo>? = null) =
        Event(action, start.plus(minutes * 60), Event.Location(Coordinate(lat, 7.4)), stops)

    /**
     * Runs check on each event in turn and collects its code, or null where the rule stays silent.
     */
    private fun Rule.codes(vararg events: Event) = events.map { check(it)?.code }

    @Test
    fun maxTravelTimeWarnsTwiceThenChecksOut() {
        val rule = MaxTravelTimeRule(start, start.plus(120 * 60))
        // With a 120-minute limit, the rule is quiet at 80, warns at 95, doesn't repeat at 100,
        // gives the last warning at 112 and checks out at 121.
        assertEquals(listOf(null, NotificationCode.MaxTravelTimeExceededWarning, null, NotificationCode.MaxTravelTimeExceededLastWarning),
            rule.codes(at(80), at(95), at(100), at(112)))
        assertEquals(Rule.Decision(NotificationCode.MaxTravelTimeExceeded, CheckOutType.BeOutMaxTravelTime, 120, 121), rule.check(at(121)))
    }

    @Test
    fun stayingAtOnePlaceWarnsAndChecksOutUnlessMovedOrContinued() {
        val rule = MaxStopStayDurationRule()
        assertEquals(listOf(null, NotificationCode.MaxStopStayDurationExceededWarning, NotificationCode.MaxStopStayDurationExceededLastWarning),
            rule.codes(at(0), at(16), at(26)))
        // Continuing resets the stay, so the same position at 40 is quiet. The move to 51.6 at 41
        // starts a new stay, which ends in a check-out at 72.
        rule.onContinue(at(27))
        assertEquals(listOf(null, null, null), rule.codes(at(40), at(41, lat = 51.6), at(55, lat = 51.6)))
        assertEquals(CheckOutType.BeOutMaxStopStayPeriod, rule.check(at(72, lat = 51.6))?.checkOutType)
    }

    @Test
    fun leavingTheStationOnFootWarnsThenChecksOutAndTheSuggestionOnlySuggests() {
        val lost = at(0, Event.Action.StopLost)
        assertEquals(listOf(null, NotificationCode.StoppedUsingPublicTransportWarning, NotificationCode.StoppedUsingPublicTransportBeOut),
            LeftStationITRule().codes(lost, at(6), at(11)))
        // After EnterVehicle, a later StopLost gives nothing.
        assertEquals(listOf(null, null), LeftStationITRule().codes(at(0, Event.Action.EnterVehicle), at(20, Event.Action.StopLost)))
        // The suggestion rule suggests at six minutes and gives nothing at eleven, where the other
        // rule checks out.
        assertEquals(listOf(null, NotificationCode.StoppedUsingPublicTransportSuggestion, null),
            LeftStationITSuggestionRule().codes(lost, at(6), at(11)))
    }

    @Test
    fun exitingAVehicleAwayFromAStationAndLeavingTheNetwork() {
        val station = listOf(Event.StopInfo("de:03241:31", "Hannover Hbf", nets = listOf(Event.StopInfo.Net("gvh"))))
        // An ExitVehicle with no stops nearby checks out; the same event at a station gives
        // nothing.
        assertEquals(listOf(NotificationCode.ExitVehicleNoTransitStationBeOut, null),
            ExitVehicleBeOutRule().codes(at(0, Event.Action.ExitVehicle), at(0, Event.Action.ExitVehicle, stops = station)))
        assertEquals(NotificationCode.ExitVehicleNoTransitStationSuggestion, ExitVehicleBeOutSuggestionRule().check(at(0, Event.Action.ExitVehicle))?.code)
        val network = ValidTrafficNetworkRule(ETarif.areaOfValidity)
        // A station only in the gvh net checks out as outside the eTarif area, while adding one
        // stop entry in VRR is enough to pass.
        assertEquals(CheckOutType.BeOutLeftValidTrafficNetwork, network.check(at(0, stops = station))?.checkOutType)
        assertEquals(null, network.check(at(0, stops = station + station[0].copy(nets = listOf(Event.StopInfo.Net("VRR"))))))
    }

    @Test
    fun theReminderComesOnceAfterAnHour() {
        // The reminder comes at 61 minutes and not again at 90.
        assertEquals(listOf(null, NotificationCode.RemindToCheckOut, null), RemindToCheckOutRule(start).codes(at(30), at(61), at(90)))
    }
}
