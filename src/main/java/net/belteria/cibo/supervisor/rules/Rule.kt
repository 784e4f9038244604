package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.tracking.Event

/** A rule the supervisor applies to each tracking event of an active check-in. */
abstract class Rule {
    /** What the rule decides on [event], or null when it has nothing to say. */
    abstract fun check(event: Event): Decision?

    /** The user chose to continue the journey after a notification of this rule. */
    open fun onContinue(event: Event) {}

    /**
     * A notification to raise; with a [checkOutType] the trip is checked out (forced). Durations
     * are in minutes.
     */
    data class Decision(
        val code: NotificationCode,
        val checkOutType: CheckOutType? = null,
        val maxDuration: Int = -1,
        val currentDuration: Int = -1,
    )
}
