/*
 * Tracks how long the device stays within the radius of one anchor position and escalates from
 * warning to last warning to forced check-out. Its state is the anchor, the time the stay began
 * and the warning level, and events without a location leave all three untouched.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * Staying at one place (within [radius] metres) for [maxMinutes]: warnings 15 and 5 minutes before,
 * then the check-out. Moving away, or continuing the journey, starts the stay anew.
 */
class MaxStopStayDurationRule(private val maxMinutes: Int = 30, private val radius: Double = 150.0) : Rule() {
    private var place: Coordinate? = null
    private var since: DateTime? = null
    private var warned = 0

    override fun check(event: Event): Rule.Decision? {
        val location = event.location?.wgs84 ?: return null
        // With no anchor yet, or a position beyond the radius, the stay restarts here, so the
        // first located event only sets the anchor.
        if (place == null || place!!.distance(location) > radius) {
            place = location
            since = event.datetime
            warned = 0
            return null
        }
        val minutes = ((event.datetime - since!!) / 60).toInt()
        // With maxMinutes 30, minute 15 gives the warning, minute 25 the last warning and minute
        // 30 the check-out on every later event; a first look at minute 26 skips straight to the
        // last warning.
        val code = when {
            minutes >= maxMinutes -> NotificationCode.MaxStopStayDurationExceeded
            minutes >= maxMinutes - 5 && warned < 2 -> NotificationCode.MaxStopStayDurationExceededLastWarning.also { warned = 2 }
            minutes >= maxMinutes - 15 && warned < 1 -> NotificationCode.MaxStopStayDurationExceededWarning.also { warned = 1 }
            else -> return null
        }
        return Rule.Decision(
            code,
            if (code == NotificationCode.MaxStopStayDurationExceeded) CheckOutType.BeOutMaxStopStayPeriod else null,
            maxDuration = maxMinutes,
            currentDuration = minutes
        )
    }

    override fun onContinue(event: Event) {
        since = event.datetime
        warned = 0
    }
}
