/*
 * Function object that renders an entitlement filter as one parenthesized, space-separated text
 * clause.
 */
package net.belteria.personalization.http

internal object TicketEntitlementFilterText :
    (EntitlementOptions.Filter) -> CharSequence {
    /**
     * Relies on string concatenation calling toString on comparison and x: a value named A,
     * comparison "=" and x 5 give "(A = 5)".
     */
    override fun invoke(it: EntitlementOptions.Filter): CharSequence =
        "(" + it.value.name + " " + it.comparison + " " + it.x + ")"
}
