/*
 * Result helpers that wrap an Error in an ErrorException as the failure and cast it back out.
 */
@file:JvmName("ErrorKt")

package net.belteria.payment

fun <T> Result<T>.errorOrNull() = if (isSuccess) null else (exceptionOrNull() as ErrorException).error


fun <T> Result<T>.error() = (exceptionOrNull() as ErrorException).error

fun <T> Result.Companion.error(error: Error) = failure<T>(ErrorException(error))

fun <T> Result<T>.get() = getOrNull()!!
