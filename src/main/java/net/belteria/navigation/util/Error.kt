package net.belteria.navigation.util

import kotlinx.serialization.Serializable

/**
 * An error that occurred during the execution of a request.
 */
@Serializable
public data class Error(
	/**
	 * An error code.
	 */
	public val code: Int,
	/**
	 * An error message.
	 */
	public val message: String,
	/**
	 * An error tag.
	 */
	public val tag: String = "Navigation"
) {
	internal fun withMessage(message: String?): Error {
		// A null message keeps the current one, so timeout.withMessage(null) still reads "Request
		// timed out".
		return if (message != null) this.copy(message = message) else this
	}

	/**
	 * These share the default tag "Navigation" and use codes 1 to 5.
	 */
	public companion object {
		public val unauthorized: Error = Error(1, "Unauthorized")
		public val timeout: Error = Error(2, "Request timed out")
		public val io: Error = Error(3, "No internet")
		public val serialization: Error = Error(4, "Serialization error")
		public val `internal`: Error = Error(5, "Internal error")
	}
}
