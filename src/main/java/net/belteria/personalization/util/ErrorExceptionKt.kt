/*
 * Bridges kotlin.Result and BelteriaError: failures are built by wrapping the error in
 * ErrorException and read back by casting the stored exception.
 */
@file:JvmName("ErrorExceptionKt")

package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError

fun <T> Result<T>.errorOrNull(): BelteriaError? {
    return if(this.isSuccess ){
        null
    } else {
        (this.exceptionOrNull() as ErrorException).error
    }
}

fun <T> Result<T>.error(): BelteriaError {
    return (this.exceptionOrNull() as ErrorException).error
}
fun <T>Result.Companion.error(error: BelteriaError): Result<T> {
    return Result.failure(ErrorException(error))
}
