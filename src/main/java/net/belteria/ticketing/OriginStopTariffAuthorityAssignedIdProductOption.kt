/*
 * Holds one string-valued product option with an initial value and a current value, exposed
 * through untyped accessors so generic option code can read and write it.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class OriginStopTariffAuthorityAssignedIdProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = "",
) : ProductOptionInternal {

    // Untyped access to the string data for generic option handling
    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
            // Null is accepted; any non-null value that is not a String makes this cast throw
            // ClassCastException.
            actualData = value as String?
        }

    override fun getInitialDataAny(): Any? =
        initialData

    companion object {
        /**
         * Also the default optionKey, so instances built without arguments carry it.
         */
        const val key = "OriginStopTariffAuthorityAssignedId"
    }
}
