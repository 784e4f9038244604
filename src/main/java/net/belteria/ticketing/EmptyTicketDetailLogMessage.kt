/*
 * Lazily supplies fixed log text for an empty ticket detail result.
 */
package net.belteria.ticketing

object EmptyTicketDetailLogMessage : Function0<String> {
    override fun invoke(): String = "TicketDetail is empty - isPurchasable: false"
}
