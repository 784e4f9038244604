/*
 * Builds a TicketingError from the given code and message under the product data form tag.
 */
package net.belteria.ticketing.error

fun TicketingError.Companion.productDataFormError(code: Int, message: String): TicketingError {
    return TicketingError(code = code, message = message, tag = "net.belteria.ticketing.ProductDataFormError")
}
