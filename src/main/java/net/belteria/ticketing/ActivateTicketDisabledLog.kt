/*
 * Supplies the fixed log text saying offline activation is disabled.
 */
package net.belteria.ticketing

internal object ActivateTicketDisabledLog : () -> Any {
    override fun invoke() = "Offline Activation: Disabled"
}
