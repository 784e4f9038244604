/*
 * Builds the log line for a voucher skipped because of its adult count. Through the Ref holder,
 * payload.element is read only when the message is built, so a reassigned payload still shows its
 * current NumAdults.
 */
package net.belteria.ticketing

import kotlin.jvm.internal.Ref

import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.Voucher

internal class SendCiBoIgnoredAdultsLog(
    private val voucher: Voucher,
    private val payload: Ref.ObjectRef<CreateCiBoOrderPayload>
) : () -> Any {
    override fun invoke() =
        "Ignoring '${voucher.type}' because NumAdults is '${payload.element.numAdults}'"
}
