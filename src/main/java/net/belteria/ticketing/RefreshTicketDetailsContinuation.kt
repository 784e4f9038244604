/*
 * Holds the suspended state of TicketManager's refreshTicketDetails across its suspension points.
 * On resume, invokeSuspend stores the result, flags the label and calls the static suspend
 * implementation again with this continuation. That implementation reads its saved values back
 * from the spill and z0 fields. The Suppress annotation allows extending the internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.belteria.ticketing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RefreshTicketDetailsContinuation(
    private val ticketManager: TicketManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * spill0 to spill4 hold values that refreshTicketDetails still needs after a suspension, so
     * they survive until it resumes.
     */
    var spill0: Any? = null

    var spill1: Any? = null

    var spill2: Any? = null

    var spill3: Any? = null

    var spill4: Any? = null

    /**
     * Boolean kept across a suspension, stored separately from the object slots.
     */
    var z0 = false

    var label = 0

    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend implementation to reuse this continuation
        label = label or Int.MIN_VALUE
        return TicketManager.`refreshTicketDetails$suspendImpl`(
            ticketManager,
            null,
            false,
            this
        )
    }
}
