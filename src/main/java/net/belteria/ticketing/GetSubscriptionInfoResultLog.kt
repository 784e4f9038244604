/*
 * Builds the log line for a subscription info response. The details come from the string form of
 * SubscriptionInfoRequest.Response.
 */
package net.belteria.ticketing

import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest

internal class GetSubscriptionInfoResultLog(
    private val subscriptionInfoResponse: SubscriptionInfoRequest.Response
) : () -> Any {
    override fun invoke() = "getSubscriptionInfo Result: $subscriptionInfoResponse"
}
