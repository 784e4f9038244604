/*
 * Holds the suspended state of TicketManager's adjustShoppingCartItems and re-enters that
 * implementation when resumed. invokeSuspend records the result, flags the label and hands this
 * continuation back to the static suspend implementation. The Suppress annotation allows extending
 * the internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.belteria.ticketing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AdjustShoppingCartItemsContinuation(
    private val ticketManager: TicketManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Keeps one value that adjustShoppingCartItems still needs after it resumes.
     */
    var spill0: Any? = null

    var label = 0

    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend implementation to reuse this continuation
        label = label or Int.MIN_VALUE
        return TicketManager.`adjustShoppingCartItems$suspendImpl`(ticketManager, this)
    }
}
