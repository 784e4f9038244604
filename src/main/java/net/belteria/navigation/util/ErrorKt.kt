@file:JvmName("ErrorKt")

package net.belteria.navigation.util

/**
 * Returns the encapsulated exception as an [Error] or null if the [Result] is successful.
 * @see ErrorException
 */
public fun <T> Result<T>.errorOrNull(): Error? {
	// The cast throws if the failure holds any exception other than an ErrorException.
	return if (this.isSuccess) {
		null
	} else {
		(exceptionOrNull() as ErrorException).error
	}
}

/**
 * Returns the encapsulated exception as an [Error]; the [Result] must be a failure.
 * @see ErrorException
 */
public fun <T> Result<T>.error(): Error {
	// On a success the cast of null throws instead of returning.
	return (this.exceptionOrNull() as ErrorException).error
}

/**
 * Creates a failed [Result] encapsulating an [ErrorException] with the given [error].
 * @see ErrorException
 */
public fun <T> Result.Companion.error(error: Error): Result<T> {
	return Result.failure(ErrorException(error))
}
