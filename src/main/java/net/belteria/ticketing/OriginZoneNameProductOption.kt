/*
 * Holds an origin zone name option for serialization, keeping a fixed initial string and a
 * replaceable actual string that are exposed through untyped accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class OriginZoneNameProductOption(
    override val optionKey: String = "OriginZoneName",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null
) : ProductOptionInternal {

    override fun getInitialDataAny(): Any? =
        initialData

    override fun getActualDataAny(): Any? = actualData
    /**
     * The cast accepts only a String or null; any other value type throws ClassCastException.
     */
    override fun setActualDataAny(value: Any?) { actualData = value as String? }

    companion object {
        /**
         * This is the same value as the default optionKey, so it can be used without an instance.
         */
        const val key: String = "OriginZoneName"
    }
}
