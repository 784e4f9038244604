/*
 * Holds the suspended state of TicketManager's addProductToShoppingCart work and re-enters it when
 * resumed. On resume, invokeSuspend stores the result, flags the label and calls the static
 * suspend implementation with this continuation. The file-level Suppress lets the code extend
 * ContinuationImpl, which the standard library marks internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.belteria.ticketing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AddProductToShoppingCartContinuation(
    private val ticketManager: TicketManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Tells the suspend implementation which suspension point to continue from.
     */
    var label = 0

    /**
     * Result the coroutine was resumed with, kept for the suspend implementation to unwrap.
     */
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit tells the suspend implementation to reuse this continuation
        label = label or Int.MIN_VALUE
        return TicketManager.`addProductToShoppingCart$suspendImpl`(ticketManager, null, null, this)
    }
}
