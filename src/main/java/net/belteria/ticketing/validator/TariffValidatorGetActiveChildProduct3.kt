/*
 * Returns a fixed message text for the parking-place filter step.
 */
package net.belteria.ticketing.validator

internal object TariffValidatorGetActiveChildProduct3 : Function0<String> {
    override fun invoke() = "parkingPlaceProductOption -> filter by parking place..."
}
