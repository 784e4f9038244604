/*
 * Function object that reduces an entitlement select entry to its name as a CharSequence.
 */
package net.belteria.personalization.http

internal object TicketEntitlementSelectName :
    (EntitlementOptions.Select) -> CharSequence {
    override fun invoke(it: EntitlementOptions.Select): CharSequence = it.name
}
