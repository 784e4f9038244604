/*
 * Builds the log line for a voucher skipped because of its type. The line quotes voucher.type.
 */
package net.belteria.ticketing

import net.belteria.ticketing.data.shop.Voucher

internal class SendCiBoIgnoredVoucherTypeLog(
    private val voucher: Voucher
) : () -> Any {
    override fun invoke() = "Ignoring voucher type '${voucher.type}'"
}
