/*
 * Builds the log line for a product before validation, followed by two newlines. A null product
 * prints as "null".
 */
package net.belteria.ticketing

internal class ValidateProductBeforeLog(
    private val product: Product?
) : () -> Any {
    override fun invoke() = "Product Before Validation: $product\n\n"
}
