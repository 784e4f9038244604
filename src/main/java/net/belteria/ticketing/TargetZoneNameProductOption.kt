/*
 * Serializable product option whose initial and current values are nullable strings, exposed
 * untyped through the ProductOptionInternal accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TargetZoneNameProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null
): ProductOptionInternal{
    override fun getInitialDataAny(): Any? = initialData
    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
        // A non-null value that is not a String throws ClassCastException; null clears actualData.
        this.actualData = value as String?
    }

    companion object {
        /**
         * Also the default optionKey, so instances built without arguments carry this key.
         */
        const val key = "TargetZoneName"
    }
}
