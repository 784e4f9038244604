/*
 * Builds the offline-activation log line for the calculated validity window, inserting validFrom
 * and validTo as given with two spaces around the dash.
 */
package net.belteria.ticketing

internal class ActivateTicketOfflineValidityLog(
    private val validFrom: String,
    private val validTo: String
) : () -> Any {
    override fun invoke() =
        "Offline Activation: Calculated ValidityTime: $validFrom  -  $validTo"
}
