/*
 * Holds a passenger-type product option as a serializable data class whose initial and current
 * string values are exposed as untyped data through the ProductOptionInternal overrides.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerTypeProductOption(
    override val optionKey: String = "PassengerType",
    override val optionSubType: String ="",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val availableTypes: List<String>,
    val initialData: String? = null,
    var actualData: String? = null
) : ProductOptionInternal {
    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
            // The cast accepts null or a String; any other value type throws ClassCastException.
            actualData = value as String?
        }

    override fun getInitialDataAny(): Any? =
        initialData

    companion object {
        /**
         * Same text as the default optionKey, so callers can refer to this option's key without an
         * instance.
         */
        const val key = "PassengerType"
    }
}
