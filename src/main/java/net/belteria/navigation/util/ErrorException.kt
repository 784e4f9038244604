package net.belteria.navigation.util

/**
 * An exception that occurred during the execution of a request.
 * The [error] contains more information of the [ErrorException].
 */
public class ErrorException(
	/**
	 * The error that occurred during the execution of a request.
	 */
	public val error: Error
) : Exception("${error.tag}: ${error.code}. ${error.message}")
