/*
 * Stores a serializable product option whose value is a ticket class picked from a mutable list,
 * and exposes its initial and current values through ProductOptionInternal's untyped accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class RequiredTicketClassProductOption(
    override val optionKey: String = "RequiredTicketClass",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    var availableTicketClasses: List<TicketClass>,
    val initialData: TicketClass? = null,
    var actualData: TicketClass? = null
) : ProductOptionInternal {

    override fun getActualDataAny() = actualData
    override fun setActualDataAny(value: Any?) {
        // A null value clears the selection, while a non-null value that is not a TicketClass
        // makes the cast throw ClassCastException.
        actualData = value as TicketClass?
    }

    override fun getInitialDataAny() = initialData

    companion object {
        /**
         * Same text as the optionKey default.
         */
        const val key = "RequiredTicketClass"
    }
}
