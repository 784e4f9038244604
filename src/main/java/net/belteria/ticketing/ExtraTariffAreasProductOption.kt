/*
 * Holds a serializable product option for extra tariff areas: the initial list stays fixed, while
 * the actual list can be replaced through untyped accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ExtraTariffAreasProductOption(
    override val optionKey: String = "ExtraTariffAreas",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: List<String>? = null,
    var actualData: List<String>? = null
) : ProductOptionInternal {
    override fun setActualDataAny(value: Any?) {
            // A non-list value throws ClassCastException, list elements are not checked as strings
            // at runtime, and null clears the actual data.
            actualData = value as List<String>?
        }
    override fun getActualDataAny(): Any? {
            return actualData
        }

    override fun getInitialDataAny(): Any? {
            return initialData
        }

    companion object {
        /**
         * Same text as the default optionKey.
         */
        const val key = "ExtraTariffAreas"
    }
}
