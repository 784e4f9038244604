/*
 * Checks each event against the ticket's end time and escalates once per level; unlike the stay
 * rule, nothing here resets the warnings.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/** The ticket is valid from [start] to [end]: a warning 30 and 10 minutes before, then the check-out. */
class MaxTravelTimeRule(private val start: DateTime, private val end: DateTime) : Rule() {
    private var warned = 0

    override fun check(event: Event): Rule.Decision? {
        val left = end - event.datetime
        val code = when {
            left <= 0 -> NotificationCode.MaxTravelTimeExceeded
            left <= 10 * 60 && warned < 2 -> NotificationCode.MaxTravelTimeExceededLastWarning.also { warned = 2 }
            left <= 30 * 60 && warned < 1 -> NotificationCode.MaxTravelTimeExceededWarning.also { warned = 1 }
            else -> return null
        }
        // Durations are whole minutes: on a 120-minute ticket, an event 95 minutes in has 1500
        // seconds left and gives the warning with 120 and 95.
        return Rule.Decision(
            code,
            if (code == NotificationCode.MaxTravelTimeExceeded) CheckOutType.BeOutMaxTravelTime else null,
            maxDuration = ((end - start) / 60).toInt(),
            currentDuration = ((event.datetime - start) / 60).toInt()
        )
    }
}
