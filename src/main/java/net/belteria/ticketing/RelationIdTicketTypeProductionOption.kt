/*
 * Holds a serializable ticket-type product option whose value is a TicketDetail, keyed by the
 * companion's constants unless overridden. The untyped accessors let generic callers read the
 * initial and current values and replace the current one.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class RelationIdTicketTypeProductionOption(
    override val optionKey: String = RelationIdTicketTypeProductionOption.Companion.key,
    override val optionSubType: String = RelationIdTicketTypeProductionOption.Companion.subType,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: TicketDetail? = null,
    var actualData: TicketDetail? = null,
    val type: String = "",
    var availableDataList: List<TicketDetail> = emptyList()
) : ProductOptionInternal {
    companion object {
        const val key = "RelationId"
        const val subType = "TicketType"
    }

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // A non-null value of another type throws ClassCastException, while null is accepted
            // and clears the current value.
            actualData = value as TicketDetail?
        }
    override fun getInitialDataAny(): Any? =
        initialData
}
