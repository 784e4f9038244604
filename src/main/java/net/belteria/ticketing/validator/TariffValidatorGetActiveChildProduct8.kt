/*
 * Returns a fixed message text for when no child product matched.
 */
package net.belteria.ticketing.validator

internal object TariffValidatorGetActiveChildProduct8 : Function0<String> {
    override fun invoke() = "couldn't find a childproduct"
}
