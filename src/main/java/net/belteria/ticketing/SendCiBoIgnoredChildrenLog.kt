/*
 * Builds the log line for a skipped child voucher. NumChildren is read from payload.element when
 * invoked, so it shows whatever payload the Ref currently holds.
 */
package net.belteria.ticketing

import kotlin.jvm.internal.Ref

import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload

internal class SendCiBoIgnoredChildrenLog(
    private val payload: Ref.ObjectRef<CreateCiBoOrderPayload>
) : () -> Any {
    override fun invoke() =
        "Ignoring CiBoChildVoucher because NumChildren is '${payload.element.numChildren}'"
}
