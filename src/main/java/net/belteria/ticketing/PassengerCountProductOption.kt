/*
 * Models a serializable passenger-count option whose chosen count is a mutable nullable Int,
 * exposed to generic option code through untyped accessors; the key defaults to the companion
 * constant.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerCountProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override var isEnabled: Boolean = true,
    override val isOptional: Boolean = false,
    val initialData: Int? = null,
    var actualData: Int? = null,
    val availableNumberOfPassengers: List<Int>
) : ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // Null clears the count; any non-Int value makes this cast throw ClassCastException.
            actualData= value as Int?
        }

    override fun getInitialDataAny(): Any? =
        initialData

    companion object {
        const val key = "PassengerCount"
    }
}
