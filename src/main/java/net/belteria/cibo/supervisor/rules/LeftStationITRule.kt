package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * Left a station on foot (a stop lost, not in a vehicle) and found no stop or vehicle since: a
 * warning after [warnMinutes], the check-out after [maxMinutes].
 */
open class LeftStationITRule(private val warnMinutes: Int = 5, private val maxMinutes: Int = 10) : Rule() {
    /**
     * State carries across events, so an instance serves a single event stream.
     */
    private var inVehicle = false
    private var leftAt: DateTime? = null
    private var warned = false

    /** Minutes since the station was left on foot, or null while at a stop or in a vehicle. */
    protected fun minutesAway(event: Event): Int? {
        when (event.action) {
            Event.Action.EnterVehicle -> inVehicle = true
            Event.Action.ExitVehicle -> inVehicle = false
            Event.Action.StopFound -> leftAt = null
            // Only the first StopLost starts the clock, and later ones keep the earlier time. A
            // stop lost while in a vehicle is ignored.
            Event.Action.StopLost -> if (!inVehicle && leftAt == null) leftAt = event.datetime
            else -> {}
        }
        // Being in a vehicle clears the time away, whatever the event.
        if (inVehicle) leftAt = null
        // The warning is re-armed whenever the time away is cleared.
        if (leftAt == null) warned = false
        // The minutes are whole and truncated: 299 s gives 4.
        return leftAt?.let { ((event.datetime - it) / 60).toInt() }
    }

    override fun check(event: Event): Rule.Decision? {
        val minutes = minutesAway(event) ?: return null
        return when {
            // This is checked first, so a jump past maxMinutes checks out without a warning. It
            // repeats on every later event.
            minutes >= maxMinutes -> Rule.Decision(
                NotificationCode.StoppedUsingPublicTransportBeOut, CheckOutType.BeOutStoppedUsingPublicTransport,
                maxDuration = maxMinutes, currentDuration = minutes
            )
            // The warning comes once per time away.
            minutes >= warnMinutes && !warned -> Rule.Decision(
                NotificationCode.StoppedUsingPublicTransportWarning, maxDuration = maxMinutes, currentDuration = minutes
            ).also { warned = true }
            else -> null
        }
    }

    override fun onContinue(event: Event) {
        // Continuing restarts the clock rather than clearing it, so the warning and the check-out
        // come again unless a stop or vehicle follows.
        leftAt = event.datetime
        warned = false
    }
}

/** The same sighting as [LeftStationITRule], which only suggests checking out, once per time away. */
class LeftStationITSuggestionRule(private val warnMinutes: Int = 5) : LeftStationITRule(warnMinutes) {
    /**
     * This flag is separate from the parent's warned, which check never uses here.
     */
    private var suggested = false

    override fun check(event: Event): Rule.Decision? {
        val minutes = minutesAway(event)
        // Being at a stop or in a vehicle re-arms the suggestion.
        if (minutes == null) suggested = false
        if (minutes == null || minutes < warnMinutes || suggested) return null
        suggested = true
        return Rule.Decision(NotificationCode.StoppedUsingPublicTransportSuggestion, currentDuration = minutes)
    }
}
