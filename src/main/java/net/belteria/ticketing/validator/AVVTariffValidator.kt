package net.belteria.ticketing.validator

/**
 * The AVV (Augsburg) tariff: a zone tariff of the Bavarian EFA like the MVV's, so its products are
 * validated as the MVV's are, under the AVV tariff key.
 */
class AVVTariffValidator : MVVTariffValidator() {
    /**
     * Only the key differs; every check comes from MVVTariffValidator.
     */
    override val tariffKey: String = "AVV"
}
