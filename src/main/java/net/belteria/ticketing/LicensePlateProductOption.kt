/*
 * Stores a serializable license-plate option whose string initial and actual data are read and
 * replaced through ProductOptionInternal's untyped accessors, with optionKey defaulting to the
 * companion key.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class LicensePlateProductOption(

    override val optionKey: String = key,

    override val optionSubType: String = "",


    override val isVisible: Boolean = true,

    override val isFixed: Boolean = false,

    override val isOptional: Boolean = false,

    override var isEnabled: Boolean = true,

    val initialData: String? = null,

    var actualData: String? = null,

    ): ProductOptionInternal {

    override fun getInitialDataAny(): Any? {
        return initialData
    }

    override fun getActualDataAny(): Any? {
        return actualData
    }

    override fun setActualDataAny(value: Any?) {
        // Any non-null value that is not a String throws ClassCastException here, while null
        // clears the actual data.
        this.actualData = value as String?
    }

    companion object{
        const val key = "LicensePlate"
    }
}
