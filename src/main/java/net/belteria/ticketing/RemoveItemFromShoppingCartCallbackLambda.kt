/*
 * Runs as a coroutine body that reports to a removal callback. When it runs, it calls the callback
 * with null, so no TicketingError is reported, and then finishes. It never suspends. create makes
 * a fresh instance bound to a new completion. invoke then runs that instance at once. The Suppress
 * annotation permits extending the internal SuspendLambda.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.belteria.ticketing

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import net.belteria.ticketing.error.TicketingError

internal class RemoveItemFromShoppingCartCallbackLambda(
    private val callback: (TicketingError?) -> Unit,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Completes in one step: calls callback(null) and returns Unit, so nothing is left pending for
     * a later resume.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        callback(null)
        return Unit
    }

    /**
     * Each start gets its own instance that carries the same callback. The passed value is not
     * captured.
     */
    override fun create(value: Any?, completion: Continuation<*>) =
        RemoveItemFromShoppingCartCallbackLambda(callback, completion) as Continuation<Unit>

    /**
     * Called with the scope and completion when the coroutine starts. It builds a fresh instance
     * and runs its body at once with a successful Unit result.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>) =
        (create(p1, p2) as RemoveItemFromShoppingCartCallbackLambda).invokeSuspend(Result.success(Unit))
}
