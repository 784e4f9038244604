/*
 * Serializable product option whose string data is read and written through the untyped
 * ProductOptionInternal accessors; initialData stays fixed while actualData can change.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class EavCodeProductOption(
    override val optionKey: String = "EavCode",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData : String? = null,
    var actualData : String? = null,
) : ProductOptionInternal{

    companion object {
        /**
         * Same text as the default optionKey.
         */
        const val key = "EavCode"
    }

    override fun getActualDataAny(): Any? {
        return actualData
    }

    override fun setActualDataAny(value: Any?) {
        // Null is stored as is; a non-null value that isn't a String throws ClassCastException.
        this.actualData = value as String?
    }

    override fun getInitialDataAny(): Any? {
        return this.initialData
    }


}
