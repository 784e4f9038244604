/*
 * Keeps the product-number option's value as text. The option key defaults to "ProductNumber", and
 * the untyped accessors expose actualData and initialData as Any.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

/** Product option that carries the product number (ticket code) the order is for. */
@Serializable
data class ProductNumberProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null,
) : ProductOptionInternal {
    companion object {
        const val key = "ProductNumber"
    }

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
        // The cast accepts a String or null; any other value throws ClassCastException.
        actualData = value as String?
    }

    override fun getInitialDataAny(): Any? = initialData
}
