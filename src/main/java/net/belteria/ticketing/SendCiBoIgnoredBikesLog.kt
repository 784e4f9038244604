/*
 * Builds the log line for a skipped bicycle voucher. NumBikes is read from payload.element when
 * invoked, so it reflects the payload the Ref holds at that moment.
 */
package net.belteria.ticketing

import kotlin.jvm.internal.Ref

import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload

internal class SendCiBoIgnoredBikesLog(
    private val payload: Ref.ObjectRef<CreateCiBoOrderPayload>
) : () -> Any {
    override fun invoke() =
        "Ignoring CiBoBicycleVoucher because NumBikes is '${payload.element.numBikes}'"
}
