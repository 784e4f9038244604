/*
 * Supplies the fixed log text marking the start of offline activation.
 */
package net.belteria.ticketing

internal object ActivateTicketStartingLog : () -> Any {
    override fun invoke() = "Offline Activation: Starting..."
}
