/*
 * Returns a fixed message text for when a child product matched.
 */
package net.belteria.ticketing.validator

internal object TariffValidatorGetActiveChildProduct9 : Function0<String> {
    override fun invoke() = "childproduct found"
}
