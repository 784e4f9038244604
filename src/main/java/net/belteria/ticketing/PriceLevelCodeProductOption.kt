/*
 * Stores a price level code string, keeping the fixed initial value apart from a mutable actual
 * value that the untyped accessors expose.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * Product option that carries the price level code of a product.
 */
@Serializable
data class PriceLevelCodeProductOption(
    override val optionKey: String = key,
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

    override fun setActualDataAny(value: Any?) {
            // A non-null value that is not a String makes this cast throw ClassCastException; null
            // clears the actual value.
            actualData = value as String?
        }

    companion object {
        /**
         * Default for optionKey.
         */
        const val key = "PriceLevelCode"
    }
}
