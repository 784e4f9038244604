/*
 * A serializable product option that holds a stop-zone choice as ZoneInfo, exposing it through
 * ProductOptionInternal's untyped accessors so generic option code can read and replace it.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.ZoneInfo

@Serializable
data class RelationIdStopZoneProductionOption
        (
         override val optionKey : String = key ,
         override val optionSubType: String = subType ,
         override val isFixed : Boolean = false ,
         override val isVisible : Boolean = true ,
         override val isOptional : Boolean = false ,
         override var isEnabled : Boolean = true ,
         val initialData : ZoneInfo? = null ,
         var actualData : ZoneInfo? = null ,

         var priceLevel: String = "",
         var stopId : String = "",

         @Serializable(with = ISO8601DateTimeSerializer::class)
         var requestedTime : DateTime? = null ,



         var availableDataList : List<ZoneInfo> = listOf() ,


         ) : ProductOptionInternal {
    // These constants are the defaults for optionKey and optionSubType, so an instance built
    // without arguments reports "RelationId" and "StopZone".
    companion object {
        const val key = "RelationId"
        const val subType = "StopZone"
    }

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
        // A null value passes the cast, but any non-null value that is not a ZoneInfo throws
        // ClassCastException.
        actualData = value as ZoneInfo?
    }

    // Because initialData is a val, there is no matching setter; only actualData can change after
    // construction.
    override fun getInitialDataAny(): Any? = initialData

}
