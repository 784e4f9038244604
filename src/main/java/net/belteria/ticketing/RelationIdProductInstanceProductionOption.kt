/*
 * Stores a serializable product option whose value is a ProductInstance, and exposes its initial
 * and actual values through ProductOptionInternal's untyped accessors so that generic option code
 * can read and write them.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.ProductInstance

@Serializable
data class RelationIdProductInstanceProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: ProductInstance? = null,
    var actualData: ProductInstance? = null,
    var priceLevel: String = "",
    var availableDataList: List<ProductInstance> = listOf(),
) : ProductOptionInternal {
    companion object {
        const val key = "RelationId"
        const val subType = "ProductInstance"
    }

    override fun getActualDataAny(): Any? {
        return actualData
    }

    override fun setActualDataAny(value: Any?) {
        // A non-null value that is not a ProductInstance makes the cast throw ClassCastException,
        // while null clears actualData.
        this.actualData = value as ProductInstance?
    }

    override fun getInitialDataAny(): Any? {
        return initialData
    }

}
