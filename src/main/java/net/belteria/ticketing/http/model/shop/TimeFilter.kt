/*
 * Uses the same one-bit-per-entry scheme for time ranges, so Active, Historic and Future can be
 * combined into one Int mask and tested or listed.
 */
package net.belteria.ticketing.http.model.shop

import kotlin.enums.EnumEntries

enum class TimeFilter(override val value: Int): BitmaskValue {
    Active(0x01),
    Historic(0x02),
    Future(0x04);

    fun isInMask(mask: Int): Boolean = (this.value and mask) != 0

    companion object {
        /**
         * For example, mask 0x03 gives [Active, Historic], and mask 0 gives an empty list.
         */
        fun valuesInMask(mask: Int): List<TimeFilter> {
            return entries.filter {
                (it.value and mask) != 0
            }
        }
        val all: EnumEntries<TicketFilter>
            get() = TicketFilter.entries
    }
}
