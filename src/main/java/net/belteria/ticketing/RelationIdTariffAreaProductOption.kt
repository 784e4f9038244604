/*
 * A serializable product option that carries a nullable list of relation areas, and hands its
 * initial and current lists through untyped accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RelationIdTariffAreaProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: List<RelationArea>? = null,
    var actualData: List<RelationArea>? = null,
    var availableOriginDataList: List<RelationArea> = listOf(),
    var availableDestinationDataList: List<RelationArea> = listOf(),
    var isDestinationEnabled: Boolean = false,
) : ProductOptionInternal {
    /**
     * These constants are the constructor defaults for optionKey and optionSubType.
     */
    companion object {
        const val key = "RelationId"
        const val subType = "TariffArea"
    }

    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
            // Only the List type is checked at runtime: a null passes, a non-list value throws
            // ClassCastException, and a list of other elements fails only when they are read.
            @Suppress("UNCHECKED_CAST")
            actualData = value as List<RelationArea>?
        }
    override fun getInitialDataAny(): Any? =
        initialData
}
