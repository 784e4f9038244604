package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/** Reminds once, [afterMinutes] after [now] (the check-in), to check out at the end of the trip. */
class RemindToCheckOutRule(private val now: DateTime, private val afterMinutes: Int = 60) : Rule() {
    private var reminded = false

    override fun check(event: Event): Rule.Decision? {
        // With the default 60, the first event at least 3600 s after now reminds, and never again.
        if (reminded || event.datetime - now < afterMinutes * 60) return null
        reminded = true
        return Rule.Decision(NotificationCode.RemindToCheckOut)
    }
}
