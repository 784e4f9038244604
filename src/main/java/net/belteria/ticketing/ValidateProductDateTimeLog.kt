/*
 * Supplies the log text for trying to update the date and time during product validation.
 */
package net.belteria.ticketing

internal object ValidateProductDateTimeLog : () -> Any {
    override fun invoke() = "Try to update datetime from ticketdetails..."
}
