/*
 * Maps a kotlin Result to PaymentManager.Result, expecting every failure to be an ErrorException.
 */
@file:JvmName("PaymentManagerKt")

package net.belteria.payment

fun <T> kotlin.Result<T>.convert(): PaymentManager.Result<T> =
    PaymentManager.Result(
        value         = getOrNull(),
        error         = if (isSuccess) null else (exceptionOrNull() as ErrorException).error,
    )
