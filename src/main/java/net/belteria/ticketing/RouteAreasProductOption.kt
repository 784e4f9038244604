/*
 * Holds a serializable product option whose payload is a list of relation areas, with a fixed
 * initial list and a replaceable actual list exposed through the untyped accessors of
 * ProductOptionInternal.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RouteAreasProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,

    val initialData: List<RelationArea>? = null,
    var actualData: List<RelationArea>? = null

) : ProductOptionInternal {
    override fun getActualDataAny(): Any? = actualData
    /**
     * The cast checks only for a List or null, not its element types.
     */
    override fun setActualDataAny(value: Any?) { actualData = value as List<RelationArea>? }
    override fun getInitialDataAny(): Any? = initialData

    companion object {
        const val key: String = "RouteAreas"
    }
}
