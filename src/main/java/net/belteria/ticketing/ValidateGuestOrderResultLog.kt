/*
 * Builds the log line for a guest order validation result. The line shows the
 * ValidateGuestOrderRequest.Response in its string form.
 */
package net.belteria.ticketing

import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest

internal class ValidateGuestOrderResultLog(
    private val response: ValidateGuestOrderRequest.Response
) : () -> Any {
    override fun invoke() = "Guest Order Validation result: $response"
}
