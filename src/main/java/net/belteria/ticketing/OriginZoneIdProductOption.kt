/*
 * Holds a serializable product option whose value is an origin zone id string. The generic
 * accessors expose initialData and actualData as Any?, so callers can read and write the option
 * without knowing its type.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class OriginZoneIdProductOption(
    override val optionKey: String = OriginZoneIdProductOption.key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,

    val initialData: String? = null,

    var availableZones: List<String>? = null,

    var actualData: String? = null,
) : ProductOptionInternal {


    override fun getActualDataAny(): Any? {
        return actualData

    }

    override fun getInitialDataAny(): Any? {
        return initialData
    }

    override fun setActualDataAny(value: Any?) {
        // Null is stored as is, but any non-String value throws ClassCastException here.
        this.actualData = value as String?
    }


    companion object {
        /**
         * Serves as the default optionKey for every instance.
         */
        const val key = "OriginZoneId"
    }
}
