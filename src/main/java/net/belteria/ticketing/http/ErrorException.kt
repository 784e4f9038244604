/*
 * Wraps a TicketingError in an exception whose message joins its tag, code and message.
 */
package net.belteria.ticketing.http

import net.belteria.ticketing.error.TicketingError

class ErrorException(val error: TicketingError) :
    Exception(
        "${error.tag}: ${error.code}. ${error.message}"
    )
