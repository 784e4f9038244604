/*
 * Holds a serializable product option carrying RelationArea data, exposing its initial and actual
 * values through ProductOptionInternal's untyped accessors, with key and subtype defaulting to the
 * companion constants.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
internal data class RelationIdValueProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: RelationArea? = null,
    var actualData: RelationArea? = null,
    var availableDataList: List<RelationArea> = emptyList()
) : ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // A null value clears the actual data; a non-null value that is not a RelationArea
            // throws ClassCastException.
            actualData = value as RelationArea?
        }

    override fun getInitialDataAny(): Any? =
        initialData


    companion object {
        const val key = "RelationId"
        const val subType = "Value"
    }

}
