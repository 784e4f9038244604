/*
 * Serializable product option for an end stop, keeping a fixed initial TicketStop and a
 * replaceable actual one, both reachable untyped through the ProductOptionInternal accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.util.StringMapSerializer

@Serializable
data class EndStopProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    @Serializable(with = StringMapSerializer::class)
    var filter: Map<String, String> = emptyMap(),
    val initialData: TicketStop? = null,
    var actualData: TicketStop? = null) : ProductOptionInternal {
    companion object {
        /**
         * Default optionKey for instances built without one.
         */
        const val key = "EndStop"
    }

    override fun getActualDataAny(): Any? {
        return this.actualData
    }

    override fun setActualDataAny(value: Any?) {
        // Null clears actualData; a non-null value that is not a TicketStop throws
        // ClassCastException.
        this.actualData = value as TicketStop?
    }

    override fun getInitialDataAny(): Any? {
        return this.initialData
    }
}
