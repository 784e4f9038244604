package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.tracking.Event

/** A position from a mock provider ends the trip where it stands. */
class MockLocationRule : Rule() {
    /**
     * Events without a location, or with isMock null, do not count as mock.
     */
    override fun check(event: Event): Rule.Decision? =
        if (event.location?.isMock == true) Rule.Decision(NotificationCode.DetectedMockLocation, CheckOutType.DistinctPosition) else null
}
