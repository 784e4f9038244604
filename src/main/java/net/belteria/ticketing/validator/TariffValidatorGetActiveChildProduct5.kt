/*
 * Returns a fixed message text for the passenger-type filter step.
 */
package net.belteria.ticketing.validator

internal object TariffValidatorGetActiveChildProduct5 : Function0<String> {
    override fun invoke() = "passengerTypeProductOption -> filter by passenger type..."
}
