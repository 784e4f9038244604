/*
 * Gives each ticket kind its own bit, so several kinds can share one Int mask. isInMask checks a
 * single entry against a mask; valuesInMask lists every set entry.
 */
package net.belteria.ticketing.http.model.shop

import kotlin.enums.EnumEntries

enum class TicketFilter(override val value:Int): BitmaskValue {
    Quota(0x01),
    Abo(0x02),
    Classic(0x04),
    CiBo(0x08);

    fun isInMask(mask: Int): Boolean = (this.value and mask) != 0

    companion object{
        /**
         * Entries come back in declaration order. For example, mask 0x05 gives [Quota, Classic].
         * Bits above 0x08 match no entry and are ignored.
         */
        fun valuesInMask(mask: Int): List<TicketFilter> {
            return all.filter {
                (it.value and mask) != 0
            }
        }
        val all: EnumEntries<TicketFilter>
            get() = entries
    }
}
