/*
 * Models a price-level product option whose current and initial values are PriceLevel objects
 * chosen from availablePriceLevels, and exposes them untyped through the ProductOptionInternal
 * accessors so generic option code can read and write them.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevelProductionOption (

    override val optionKey: String = "PriceLevel",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,

    var availablePriceLevels: List<PriceLevel>,

    var descriptor: List<Triple<String, String, String>>? = null,

    // Actual data
    var actualData: PriceLevel? = null,

    // Initial data
    val initialData: PriceLevel? = null,

):
    ProductOptionInternal {

    override fun getActualDataAny(): Any? {
            return actualData
        }
    override fun setActualDataAny(value: Any?) {
            // A non-null value that is not a PriceLevel throws ClassCastException, while null
            // clears the selection.
            actualData = value as PriceLevel?
        }

    override fun getInitialDataAny(): Any? {
            return initialData
        }

    companion object {

        /**
         * Same text as the optionKey default.
         */
        const val key: String = "PriceLevel"

    }

}
