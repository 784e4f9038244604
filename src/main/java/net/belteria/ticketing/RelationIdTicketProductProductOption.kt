/*
 * A serializable product option that carries ticket detail data, keeping the initial value fixed
 * while the actual value, parameters, selected id and available list stay mutable; untyped
 * accessors let generic `ProductOptionInternal` code read and write the ticket data without
 * knowing its type.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class RelationIdTicketProductProductOption constructor(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: TicketDetail? = null,
    var actualData: TicketDetail? = null,
    var parameters: Map<String, String>? = null,
    var selectedEfaId: String = "",
    var availableDataList: List<TicketDetail> = emptyList()
) : ProductOptionInternal {
    /**
     * These constants supply the default `optionKey` and `optionSubType`.
     */
    companion object {
        const val key: String = "RelationId"
        const val subType: String = "TicketProduct"
    }

    override fun getActualDataAny(): Any? {
        return actualData;
    }

    override fun setActualDataAny(value: Any?) {
        // Null clears the value; a non-null value that is not a `TicketDetail` throws
        // `ClassCastException`.
        actualData = value as TicketDetail?
    }

    override fun getInitialDataAny(): Any? {
        return initialData;
    }
}
