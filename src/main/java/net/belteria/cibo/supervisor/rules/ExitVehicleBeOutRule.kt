package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.tracking.Event

/** Leaving a vehicle where there is no transit station ends the trip there. */
class ExitVehicleBeOutRule : Rule() {
    override fun check(event: Event): Rule.Decision? =
        if (exitedAwayFromStation(event))
            /**
             * A check-out type makes this a forced check-out.
             */
            Rule.Decision(NotificationCode.ExitVehicleNoTransitStationBeOut, CheckOutType.BeOutExitVehicleNoTransitStation)
        else null
}

/** The same sighting as [ExitVehicleBeOutRule], which only suggests checking out. */
class ExitVehicleBeOutSuggestionRule : Rule() {
    /**
     * It has no check-out type, so it only notifies.
     */
    override fun check(event: Event): Rule.Decision? =
        if (exitedAwayFromStation(event)) Rule.Decision(NotificationCode.ExitVehicleNoTransitStationSuggestion) else null
}

/**
 * A null or empty stopInfo counts as away from any station. Both exit rules share this test.
 */
internal fun exitedAwayFromStation(event: Event) =
    event.action == Event.Action.ExitVehicle && event.stopInfo.isNullOrEmpty()
