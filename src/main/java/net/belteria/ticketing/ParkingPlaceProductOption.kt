package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Serializable, so every property with a default may be left out of the input, but
 * availableParkingPlaces has none and is required.
 */
@Serializable
data class ParkingPlaceProductOption (
    // Props from ProductOptionInternal
    override val optionKey: String = "ParkingPlace",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    // Props from ParkingPlaceProductOption
    var availableParkingPlaces: List<String>,
    val initialData: String? = null,
    var actualData: String? = null
): ProductOptionInternal {

    companion object {
        /**
         * A separate literal from the optionKey default, so changing one leaves the other as it
         * is.
         */
        const val key = "ParkingPlace"
    }

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // Null clears the value; any non-String value throws ClassCastException.
            actualData = value as String?
        }
    /**
     * initialData is a val, so it keeps its constructed value while actualData changes.
     */
    override fun getInitialDataAny(): Any? =
        initialData
}
