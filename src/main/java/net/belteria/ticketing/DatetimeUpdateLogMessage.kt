/*
 * Lazily supplies the fixed log text for a datetime update attempt.
 */
package net.belteria.ticketing

object DatetimeUpdateLogMessage : Function0<String> {
    override fun invoke(): String = "Try to update datetime from ticketdetails..."

}
