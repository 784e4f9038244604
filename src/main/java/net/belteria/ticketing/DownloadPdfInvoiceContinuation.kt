/*
 * Holds the suspended state of TicketManager's downloadPdfInvoice and resumes it. invokeSuspend
 * stores the incoming result, flags the label and calls the static suspend implementation again
 * with this continuation. The Suppress annotation permits subclassing the internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.belteria.ticketing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class DownloadPdfInvoiceContinuation(
    private val ticketManager: TicketManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label = 0

    /**
     * Result the coroutine was resumed with, read back by the suspend implementation.
     */
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend implementation to reuse this continuation
        label = label or Int.MIN_VALUE
        return TicketManager.`downloadPdfInvoice$suspendImpl`(ticketManager, 0L, this)
    }
}
