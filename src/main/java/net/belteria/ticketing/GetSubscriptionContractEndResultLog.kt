/*
 * Builds the log line for a subscription contract end. The line shows the DateTime in its string
 * form.
 */
package net.belteria.ticketing

import net.belteria.common.util.DateTime

internal class GetSubscriptionContractEndResultLog(
    private val contractEndResponse: DateTime
) : () -> Any {
    override fun invoke() = "getSubscriptionContractEnd Result: $contractEndResponse"
}
