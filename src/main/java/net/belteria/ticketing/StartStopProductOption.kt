/*
 * Holds a selected ticket stop as a serializable product option, keeping both a mutable current
 * stop and a fixed initial stop. Callers reach these through the untyped accessors of
 * ProductOptionInternal, and the filter map goes through a custom string-map serializer.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.util.StringMapSerializer

@Serializable
data class StartStopProductOption(override val optionKey: String = key,
                                  override val optionSubType: String = "",
                                  override val isVisible: Boolean = true,
                                  override val isFixed: Boolean = false,
                                  override val isOptional: Boolean = false,
                                  override var isEnabled: Boolean = true,
                                  @Serializable(with = StringMapSerializer::class)
                                  var filter: Map<String, String> = mapOf(),
                                  var actualData: TicketStop? = null,
                                  val initialData : TicketStop? = null,
                                  val type : String? = null,
                                  var availableStops: List<TicketStop>? = null
) : ProductOptionInternal {

      companion object {
            /**
             * Default for optionKey, so instances built without an explicit key share this value.
             */
            const val key = "StartStop"
      }

      override fun getActualDataAny(): Any? {
            return actualData
      }

      override fun setActualDataAny(value : Any?) {
            // The cast lets null through, but a non-null value that is not a TicketStop throws
            // ClassCastException.
            actualData = value as TicketStop?
      }

      /**
       * initialData is a val, so there is no setter to pair with this getter.
       */
      override fun getInitialDataAny(): Any? {
            return initialData
      }
}
