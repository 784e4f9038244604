package net.belteria.common.http.base

/** The message ids that the servers answer with; any other id is [Unknown]. */
enum class ErrorCodes(val code: Int) {
    Unknown(0);

    companion object {
        /**
         * An id with no match maps to Unknown, never to null.
         */
        fun fromInt(code: Int): ErrorCodes = entries.firstOrNull { it.code == code } ?: Unknown
    }
}

class RequestError(val code: ErrorCodes, val message: String)
