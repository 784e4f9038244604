/*
 * Returns a fixed message text for the price-level filter step.
 */
package net.belteria.ticketing.validator

internal object TariffValidatorGetActiveChildProduct1 : Function0<String> {
    override fun invoke() = "pricelevelProductOption -> filter by pricelevel..."
}
