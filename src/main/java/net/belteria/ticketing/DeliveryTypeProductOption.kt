/*
 * Stores a delivery type option for a product: the delivery types on offer, an optional initial
 * choice and a changeable current choice, all reachable untyped through the ProductOptionInternal
 * accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.DeliveryType

@Serializable
data class DeliveryTypeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val availableData: List<DeliveryType>,
    val initialData: DeliveryType? = null ,
    var actualData: DeliveryType? = null
) : ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData
    /**
     * The nullable cast lets null clear the current choice, but any value that is not a
     * DeliveryType throws ClassCastException.
     */
    override fun setActualDataAny(value: Any?) { actualData = value as DeliveryType? }
    override fun getInitialDataAny(): Any? = initialData

    companion object {
        /**
         * Also the default optionKey for each instance.
         */
        const val key = "DeliveryType"
    }
}
