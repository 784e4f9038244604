/*
 * Pairs a validity flag with an optional error, null by default.
 */
package net.belteria.ticketing

import net.belteria.ticketing.error.TicketingError

data class ProductOptionValidationResult(
    val isValid: Boolean,
    val error: TicketingError? = null
)
